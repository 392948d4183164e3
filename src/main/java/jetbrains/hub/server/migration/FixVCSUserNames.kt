/*
 * Migration step that delegates all of its work to DatabaseConstraints.fixVCSUserNames.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.hub2hub.conflicts.DatabaseConstraints
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

class FixVCSUserNames(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

  override fun apply() {
    DatabaseConstraints.fixVCSUserNames()
  }
}
