/*
 * Migrates a Hub database to fine-grained permissions in three steps, all skipped when no service
 * has the default root service name. First, roles named admin, user and observer are renamed after
 * HubRoles constants. Next, one XdPermission is created for each of 26 HubPermissions constants
 * and tied to that service. Last, five coarse permissions, found by their id property, are swapped
 * in every role that holds them for new permissions looked up by key. The last step depends on the
 * second, since only new permissions already stored can be resolved and granted.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.service.bean.HubPermissions
import jetbrains.jetpass.service.bean.HubRoles
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.MoveRootServiceToSpecialRootService
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import jetbrains.exodus.query.PropertyEqual

class IntroduceFineGrainedPermissions(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        // The service only owns the new permissions, but when it is missing the whole migration
        // returns early, so no roles are renamed either.
        val service = XdService.query(XdService::name eq MoveRootServiceToSpecialRootService.JETPASS_DEFAULT_SERVICE_NAME).firstOrNull() ?: return

        renameBuiltinRoles()

        createNewPermissions(service)

        // Must run after createNewPermissions: otherwise no keys resolve, and each role would lose
        // its old permission with nothing added in its place.
        substitutePermissions()
    }

    private fun renameBuiltinRoles(){
        // Keys are the stored old role names and values are HubRoles constants whose getName()
        // becomes the new name; for example, every role named "user" takes the name of
        // HubRoles.developerRole.
        val roles = mapOf(
            "admin" to HubRoles.systemAdminRole,
            "user" to HubRoles.developerRole,
            "observer" to HubRoles.observerRole,
        )

        roles
            .forEach { (oldRoleName, newRoleName) ->
                XdBaseRole.query(XdBaseRole::name eq oldRoleName).toList().forEach {
                    it.name = newRoleName.getName()
                }
            }

        // Writes the renames to the session before permissions are created.
        DnqUtils.getCurrentTransientSession().flush()
    }

    private fun createNewPermissions(service: XdService) {
        // This is the same 26-entry list later granted in place of system-admin in
        // substitutePermissions.
        val newPermissions = listOf(
            HubPermissions.createProjectPermission,
            HubPermissions.readProjectPermission,
            HubPermissions.updateProjectPermission,
            HubPermissions.deleteProjectPermission,
            HubPermissions.createRolePermission,
            HubPermissions.readRolePermission,
            HubPermissions.updateRolePermission,
            HubPermissions.deleteRolePermission,
            HubPermissions.createUserPermission,
            HubPermissions.readUserPermission,
            HubPermissions.readUserSelfPermission,
            HubPermissions.updateUserPermission,
            HubPermissions.updateUserSelfPermission,
            HubPermissions.createGroupPermission,
            HubPermissions.readGroupPermission,
            HubPermissions.updateGroupPermission,
            HubPermissions.deleteGroupPermission,
            HubPermissions.createServicePermission,
            HubPermissions.readServicePermission,
            HubPermissions.updateServicePermission,
            HubPermissions.deleteServicePermission,
            HubPermissions.createAuthProviderPermission,
            HubPermissions.readAuthProviderPermission,
            HubPermissions.updateAuthProviderPermission,
            HubPermissions.deleteAuthProviderPermission,
            HubPermissions.lowLevelJetPassAdminPermission,
        )

        newPermissions.forEach {
            // Each permission is created through XdPermission.new with its key and copies name,
            // description, entity type, operation and global flag from the constant.
            XdPermission.new(it.key).apply {
                name = it.name
                description = it.description

                entityType = it.entityType
                operationType = it.operation
                global = it.isGlobal

                // Every new permission is linked to the service found in apply.
                this.service = service
            }
        }
        DnqUtils.getCurrentTransientSession().flush()
    }

    private fun substitutePermissions() {
        // Maps the id of each old permission to its replacements. readProjectPermission and the
        // two user-self permissions appear under several ids, so a role holding both space-view
        // and space-admin is given them by each entry.
        val permissions = mapOf(
            "jetbrains.jetpass.space-view" to listOf(
                HubPermissions.readProjectPermission,
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserSelfPermission,
            ),
            "jetbrains.jetpass.permission-view" to listOf(
                HubPermissions.readRolePermission,
            ),
            "jetbrains.jetpass.own-group-edit" to listOf(
                HubPermissions.readGroupPermission,
                HubPermissions.updateGroupPermission,
            ),
            "jetbrains.jetpass.space-admin" to listOf(
                HubPermissions.readProjectPermission,
                HubPermissions.updateProjectPermission,
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserSelfPermission
            ),
            "jetbrains.jetpass.system-admin" to listOf(
                HubPermissions.createProjectPermission,
                HubPermissions.readProjectPermission,
                HubPermissions.updateProjectPermission,
                HubPermissions.deleteProjectPermission,
                HubPermissions.createRolePermission,
                HubPermissions.readRolePermission,
                HubPermissions.updateRolePermission,
                HubPermissions.deleteRolePermission,
                HubPermissions.createUserPermission,
                HubPermissions.readUserPermission,
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserPermission,
                HubPermissions.updateUserSelfPermission,
                HubPermissions.createGroupPermission,
                HubPermissions.readGroupPermission,
                HubPermissions.updateGroupPermission,
                HubPermissions.deleteGroupPermission,
                HubPermissions.createServicePermission,
                HubPermissions.readServicePermission,
                HubPermissions.updateServicePermission,
                HubPermissions.deleteServicePermission,
                HubPermissions.createAuthProviderPermission,
                HubPermissions.readAuthProviderPermission,
                HubPermissions.updateAuthProviderPermission,
                HubPermissions.deleteAuthProviderPermission,
                HubPermissions.lowLevelJetPassAdminPermission,
            )
        )

        permissions.forEach { (oldPermissionId, newPermissionsList) ->
            val oldPermission =
                XdPermission.query(PropertyEqual("id", oldPermissionId))
                    .firstOrNull()

            if (oldPermission != null){
                val newResolvedPermissions = newPermissionsList
                    .mapNotNull { newPermission ->
                        XdPermission.query(XdPermission::key eq newPermission.key).firstOrNull()
                    }

                // Every role linked to the old permission gains the whole resolved list; for
                // example, a role with permission-view gains readRolePermission.
                for (role in XdBaseRole.query(XdBaseRole::permissions contains oldPermission)) {
                    role.permissions.addAll(newResolvedPermissions)
                }

                // The old permission is deleted only after every role holding it has received the
                // replacements.
                oldPermission.delete()
            }
            // The flush runs once per map entry, including when the old permission was not found.
            DnqUtils.getCurrentTransientSession().flush()
        }
    }
}
