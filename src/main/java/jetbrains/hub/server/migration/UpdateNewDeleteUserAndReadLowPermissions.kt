/*
 * Migration that grants each role holding the low-level admin permission the read low-level
 * permission, and each role holding update-user the delete-user permission. It first loads all
 * four permissions by key, creating any that are absent, and then adds the new permission to the
 * roles found.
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

class UpdateNewDeleteUserAndReadLowPermissions(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
  override fun apply() {
    val deleteUser = getPermission(HubPermissions.deleteUserPermission)
    val updateUser = getPermission(HubPermissions.updateUserPermission)
    val readLowLevel = getPermission(HubPermissions.readLowLevelJetPassAdminPermission)
    val lowLevel = getPermission(HubPermissions.lowLevelJetPassAdminPermission)

    // A permission created just now belongs to no role, so nothing is granted for it.
    addPermission(lowLevel, readLowLevel)
    addPermission(updateUser, deleteUser)
  }

  /**
   * Searches only the root service's permissions by key, returning null when none matches.
   */
  fun getPermission(key: String): XdPermission? {
    return XdRoots.rootService.permissions.firstOrNull(XdPermission::key eq key)
  }

  fun getPermission(permission: Permission): XdPermission {
    // Reuses a stored permission with the same key; otherwise creates one under the root service,
    // copying name, description, operation, entity type and global flag from the API definition.
    return getPermission(permission.key) ?: XdPermission.new(permission.key).also {
      it.name = permission.name
      it.description = permission.description
      it.operationType = permission.operation
      it.entityType = permission.entityType
      it.global = permission.isGlobal
      it.service = XdRoots.rootService
    }
  }

  // Grants newPermission to every role that already holds oldPermission
  private fun addPermission(oldPermission: XdPermission?, newPermission: XdPermission) {
    // A null old permission grants nothing; matching roles are collected into a list before any
    // permission is added to them.
    oldPermission?.let { oldP ->
      XdBaseRole.query(XdBaseRole::permissions contains oldP).toList().forEach {
        it.permissions.add(newPermission)
      }
    }
  }
}
