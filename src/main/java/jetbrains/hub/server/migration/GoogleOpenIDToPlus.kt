/*
 * First the code collects every OpenID auth module whose URL matches the Google endpoint. For each
 * one, it reuses the first Google auth module, or creates a disabled one. RefactoringUtil.doUnit
 * then copies every OpenID detail bound to that module into a new Google detail on the same user
 * and deletes the old detail. The emptied OpenID module is deleted after that.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.*

/*
 Replaces Google OpenID auth modules with the Google auth module
 and moves their user details over to it.
 */

class GoogleOpenIDToPlus(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        // The filter runs in memory, and toList snapshots the matches before any module is deleted
        // inside the loop.
        val googleOpenIDModules = XdOpenIDAuthModule.all()
                .asSequence()
                .filter { it.matchesUrl("https://www.google.com/accounts/o8/id") }
                .toList()

        for (googleOpenIDModule in googleOpenIDModules) {
            // try to find Google Plus module
            val googleAuthModule = XdGoogleAuthModule.all().firstOrNull() ?: XdGoogleAuthModule.new("Google").also {
                // a newly created module starts disabled
                it.disabled = true
            }

            // The first lambda lists the details to move, and the second migrates one of them.
            RefactoringUtil.doUnit(
                    {
                        val query = XdOpenIDUserDetails.query(XdOpenIDUserDetails::authSetting eq googleOpenIDModule)
                        query.asSequence().toList()
                    },
                    {
                        // The identifier and full name carry over, and both null arguments are
                        // left unset.
                        val googleUserDetails = XdGoogleUserDetails.new(
                                it.identifier,
                                null,
                                it.fullName,
                                null,
                                googleAuthModule
                        )
                        googleUserDetails.email = it.email
                        googleUserDetails.urlAvatar = it.urlAvatar

                        // The new details are added before the old ones are deleted, so the user
                        // never loses its Google identity.
                        it.user.details.add(googleUserDetails)
                        it.delete()
                    },
                    "Migrated %d Google OpenID users"
            )

            // The module is deleted only after all of its details have been moved.
            googleOpenIDModule.delete()
        }
    }
}
