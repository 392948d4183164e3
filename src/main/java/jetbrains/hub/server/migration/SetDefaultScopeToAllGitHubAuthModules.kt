/*
 * Fills in a GitHub scope on GitHub auth modules that lack one, as a migration step chained after
 * previousMigration. The query picks modules whose scope is null, and each of them gets the
 * default GitHub scope from the injected main app.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlin.sequences.asIterable

class SetDefaultScopeToAllGitHubAuthModules(
    override var previousMigration: MigrationImpl
) : PluggedMigrationImpl() {

    /**
     * Supplies the default GitHub scope, which is read inside the update lambda once for each
     * matched module.
     */
    private val jetPass: JetPassMainApp by bean()

    override fun apply() {
        RefactoringUtil.doUnit(
            {
                XdGithubAuthModule.query(XdGithubAuthModule::scope eq null).asSequence().asIterable()
            },
            {
                it.scope = jetPass.auth.defaultGithubScope
            },
            "Updated %d GitHub AuthModules with default scope"
        )
    }
}
