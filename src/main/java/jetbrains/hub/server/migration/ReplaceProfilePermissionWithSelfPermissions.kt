/*
 * Moves roles off four legacy profile permissions onto user-self and user permissions, and gives
 * project-role create and delete to every role that can update a project. apply first resolves all
 * permissions. Legacy ones are looked up by key only and are null when absent. Current ones go
 * through the overload that creates them in the root service when missing. replacePermission then
 * swaps the old permission for the new one in each role that holds it and deletes the old entity,
 * while addPermission only adds.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.service.bean.HubPermissions
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import mu.KLogging

class ReplaceProfilePermissionWithSelfPermissions(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        // Legacy keys may already be gone; these values then stay null and the matching
        // replacement below does nothing.
        val readOwnProfile = getPermission("jetbrains.jetpass.profile-readOwn")
        val readNotOwnProfile = getPermission("jetbrains.jetpass.profile-readNotOwn")
        val updateOwnProfile = getPermission("jetbrains.jetpass.profile-updateOwn")
        val updateNotOwnProfile = getPermission("jetbrains.jetpass.profile-updateNotOwn")

        // These resolve or create their entity, so they are never null and can always be added to
        // roles.
        val readSelf = getPermission(HubPermissions.readUserSelfPermission)
        val updateSelf = getPermission(HubPermissions.updateUserSelfPermission)
        val readUser = getPermission(HubPermissions.readUserPermission)
        val updateUser = getPermission(HubPermissions.updateUserPermission)

        val addSpaceRole = getPermission(HubPermissions.createProjectRolePermission)
        val delSpaceRole = getPermission(HubPermissions.deleteProjectRolePermission)

        val updateSpace = getPermission(HubPermissions.updateProjectPermission)

        replacePermission(readOwnProfile, readSelf)
        replacePermission(updateOwnProfile, updateSelf)
        replacePermission(readNotOwnProfile, readUser)
        replacePermission(updateNotOwnProfile, updateUser)

        // Project-update holders keep that permission and gain role create and delete alongside
        // it.
        addPermission(updateSpace, addSpaceRole)
        addPermission(updateSpace, delSpaceRole)
    }

    /**
     * Searches only the root service's permissions and returns null when none has the key.
     */
    fun getPermission(key: String): XdPermission? =
        XdRoots.rootService.permissions.firstOrNull(XdPermission::key eq key)

    // Looks the permission up by key and creates it in the root service if it is missing
    fun getPermission(permission: Permission): XdPermission =
        getPermission(permission.key) ?: XdPermission.new(permission.key).apply {
            name = permission.name
            description = permission.description
            operationType = permission.operation
            entityType = permission.entityType
            global = permission.isGlobal

            service = XdRoots.rootService
        }

    private fun replacePermission(oldPermission: XdPermission?, newPermission: XdPermission) {
        if (oldPermission != null) {
            logger.info("Replacing ${oldPermission.name} with ${newPermission.name}")

            // Matching roles are collected with toList before any role is edited, so the list is
            // fixed while the permission links change.
            XdBaseRole.query(XdBaseRole::permissions contains oldPermission).toList().forEach {
                it.permissions.remove(oldPermission)
                it.permissions.add(newPermission)
            }

            // The delete runs only after every role has been rewired, so no role is left linked to
            // the removed entity.
            oldPermission.delete()
        }
    }

    /**
     * Unlike replacePermission, the source stays on each role and is not deleted; a null source is
     * a no-op.
     */
    private fun addPermission(oldPermission: XdPermission?, newPermission: XdPermission) {
        if (oldPermission != null) {
            XdBaseRole.query(XdBaseRole::permissions contains oldPermission).toList().forEach {
                it.permissions.add(newPermission)
            }
        }
    }

    /**
     * Supplies the logger used by replacePermission.
     */
    companion object : KLogging()
}
