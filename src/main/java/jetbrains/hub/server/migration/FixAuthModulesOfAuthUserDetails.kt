/*
 * Repairs user details whose authSetting is not a module of their own kind, for OpenID, Google and
 * GitHub in turn. For each kind the broken details are collected first. When exactly one module of
 * that kind exists, all of them are relinked in one RefactoringUtil unit. Otherwise a warning is
 * logged and that kind stays as it is.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

import mu.KLogging

/**
 * Points the user details of each auth module kind (OpenID, Google, GitHub) whose auth module is
 * missing or of another kind to the module of their kind, when there is exactly one such module.
 */
class FixAuthModulesOfAuthUserDetails(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        fix(XdOpenIDUserDetails, XdOpenIDAuthModule)
        fix(XdGoogleUserDetails, XdGoogleAuthModule)
        fix(XdGithubUserDetails, XdGithubAuthModule)
    }

    /**
     * The reified M lets the is-check test the module's runtime class, so a null link and a module
     * of another kind both count as broken.
     */
    private inline fun <D : XdAuthUserDetails, reified M : XdAuthModule> fix(detailsType: XdEntityType<D>, moduleType: XdEntityType<M>) {
        val broken = detailsType.all().asSequence().filter { it.authSetting !is M }.toList()
        if (broken.isEmpty()) {
            return
        }
        // singleOrNull gives null for zero modules and for two or more, so two GitHub modules
        // leave every broken GitHub detail unchanged.
        val module = moduleType.all().toList().singleOrNull()
        if (module == null) {
            logger.warn { "${broken.size} ${detailsType.entityType} entries have no ${moduleType.entityType} and there is not exactly one to give them" }
            return
        }
        RefactoringUtil.doUnit(
            { broken },
            { it.authSetting = module },
            "Set the auth module ${module.name} on %d ${detailsType.entityType} entries"
        )
    }

    companion object : KLogging()
}
