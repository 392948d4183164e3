/*
 * Grants each non-host service's license to users during a migration, up to the license's combined
 * user and reporter count. For every stored license with a name and key, it reads the license,
 * skips it when either count is Int.MAX_VALUE, and adds the root user group to its auto-join
 * groups. It then picks candidate users and adds them in batches of 200 until the allowance is
 * reached or no candidates remain. Each batch is flushed before the next one is queried.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.ring.license.reader.LicenseReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union
import mu.KLogging

/**
 * Grants explicit licenses of every non-host service to users, up to the
 * license's combined user and reporter count.
 */
class GrantExplicitLicensesToUsers(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    companion object: KLogging()

    override fun apply() {
        for (dbLicense in XdLicenseSettings.all()) {
            if (dbLicense.service != XdRoots.rootService.hostService && dbLicense.licenseName != null && dbLicense.licenseKey != null) {
                val licenseReader = LicenseReader()
                val license = licenseReader.read(dbLicense.licenseName, dbLicense.licenseKey)
                if (license.userCount == Int.MAX_VALUE || license.reporterCount == Int.MAX_VALUE) {
                    continue
                }

                dbLicense.autoJoinGroups.add(XdRoots.rootUserGroup)

                val allowedUsers = license.userCount + license.reporterCount
                // When the allowance covers all users every user is a candidate; otherwise only
                // holders of a service role, directly or through a group's transitive users.
                val licensed = (if (allowedUsers >= XdBaseUser.all().size()) XdBaseUser.all()
                else dbLicense.service.serviceRoles.asSequence().fold(XdBaseUser.emptyQuery()) { acc, role ->
                    acc.union(XdProjectRole.query(XdProjectRole::role eq role).asSequence().fold(XdBaseUser.emptyQuery()) { acc, pr ->
                        when (val holder = pr.holder) {
                            is XdBaseUser -> acc.union(XdBaseUser.queryOf(holder))
                            is XdBaseUserGroup -> acc.union(holder.transitiveUsers)
                            else -> acc
                        }
                    })
                })

                // counts only users that are not banned
                fun XdQuery<XdBaseUser>.size() = size(XdBaseUser::banned ne true)

                // The allowance counts only non-banned holders; banned users may still be added,
                // but they do not raise currentSize.
                var currentSize = dbLicense.users.size()
                var processed = 0

                // With allowedUsers 450 and 100 current holders, a full batch of 200 non-banned
                // users brings the count to 300. The next batch adds 150 and stops at 450.
                while (currentSize < allowedUsers) {
                    // Users already holding the license are excluded, so each pass takes users not
                    // yet added.
                    val pack = licensed.exclude(dbLicense.users).take(200).toList()
                    val inc = pack.size
                    // An empty batch means no candidates are left, so the loop ends even when the
                    // allowance is not used up.
                    if (inc <= 0) {
                        break
                    }
                    for (user in pack) {
                        if (currentSize >= allowedUsers) {
                            break
                        }
                        dbLicense.users.add(user)
                        if (!user.banned) {
                            currentSize++
                        }
                    }
                    // Flushing once per batch writes the additions in chunks of at most 200 users.
                    DnqUtils.getCurrentTransientSession().flush()
                    processed += inc
                    logger.info("Granted ${dbLicense.service.name} licenses to $processed users")
                }
            }
        }
    }
}
