/*
 * Migration that deletes the stored ApprovedScopes entity type and its entities, using the entity
 * store taken from the Spring context.
 */
package jetbrains.hub.server.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

class WipeOldApprovedScopes(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
  val transientEntityStore: TransientEntityStore by SpringUtils.bean()

  override fun apply() {
    transientEntityStore.deleteEntityTypeRefactoring("ApprovedScopes")
  }
}
