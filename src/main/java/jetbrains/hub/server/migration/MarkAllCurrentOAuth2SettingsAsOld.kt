/*
 * Sets usesOldReturnUri to true on every external OAuth2 module where it is not already true.
 * RefactoringUtil.doUnit receives a query for those modules, the update to apply to each one, and
 * a message that takes a count.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

class MarkAllCurrentOAuth2SettingsAsOld(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit(
            {
                // Filtering with ne true also selects modules whose flag is false.
                XdExternalOAuth2Module.query(XdExternalOAuth2Module::usesOldReturnUri ne true).asSequence().asIterable()
            },
            {
                it.usesOldReturnUri = true
            },
            "%d oauth setting(s) marked as old"
        )
    }
}
