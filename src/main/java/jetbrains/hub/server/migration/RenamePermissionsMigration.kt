/*
 * Renames legacy space permissions to their project counterparts in place. Each old key from a
 * fixed table is looked up, and every stored permission entity with that key receives the key,
 * name, description, entity type, operation and global flag of the matching HubPermissions value.
 * The entities are updated rather than replaced, so roles that already reference them keep those
 * references.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.service.bean.HubPermissions
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class RenamePermissionsMigration(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        // Keys are the legacy strings and values supply every attribute written below. A key with
        // no stored match is skipped, because its query returns an empty list.
        val permissionKeysOld2New: Map<String, Permission> = mapOf(
            Pair("jetbrains.jetpass.space-create", HubPermissions.createProjectPermission),
            Pair("jetbrains.jetpass.space-read", HubPermissions.readProjectPermission),
            Pair("jetbrains.jetpass.space-update", HubPermissions.updateProjectPermission),
            Pair("jetbrains.jetpass.space-delete", HubPermissions.deleteProjectPermission),
            Pair("jetbrains.jetpass.spacerole-create", HubPermissions.createProjectRolePermission),
            Pair("jetbrains.jetpass.spacerole-delete", HubPermissions.deleteProjectRolePermission)
        )

        // Simply set new attributes for matched legacy permissions
        permissionKeysOld2New.forEach { (oldPermissionKey, newPermission) ->
            XdPermission.query(XdPermission::key eq oldPermissionKey).toList().forEach { permissionToRename ->
                permissionToRename.key = newPermission.key
                // The remaining attributes are copied as well, so the renamed entity matches the
                // current permission in every field.
                permissionToRename.name = newPermission.name
                permissionToRename.description = newPermission.description
                permissionToRename.entityType = newPermission.entityType
                permissionToRename.operationType = newPermission.operation
                permissionToRename.global = newPermission.isGlobal
            }
        }
    }
}
