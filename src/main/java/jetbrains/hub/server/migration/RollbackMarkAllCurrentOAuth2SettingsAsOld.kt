/*
 * Clears the usesOldReturnUri flag on external OAuth2 modules, but only when the database
 * migration history has a record for MarkAllCurrentOAuth2SettingsAsOld. doUnit receives a message
 * format, a query producing the flagged modules and an action applied to each of them.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration
import jetbrains.jetpass.userManagement.persistence.migration.doUnit

import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class RollbackMarkAllCurrentOAuth2SettingsAsOld(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        // The check matches the fully qualified class name as a string, so renaming that class
        // would make this false.
        val migrationHappenedBefore = XdDatabaseMigration.all()
            .any(XdDatabaseMigration::name eq "jetbrains.hub.server.migration.MarkAllCurrentOAuth2SettingsAsOld")

        if (migrationHappenedBefore) {
            doUnit(
                "%d oauth setting(s) unmarked as old",
                {
                    // Selects only modules still flagged, so modules that were never marked are
                    // left untouched.
                    XdExternalOAuth2Module.query(XdExternalOAuth2Module::usesOldReturnUri eq true)
                },
                {
                    it.usesOldReturnUri = false
                }
            )
        }
    }
}
