/*
 * Migration that pages through users with RefactoringUtil.doUnit and repairs each user's raw
 * BANNED entity property. A stored value that is not a Boolean is converted with Info.toBoolean
 * and written back. When that conversion yields null, the property is removed.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.*
import mu.KLogging

class FixIncorrectBannedField(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        // The lambda receives skip and take, reads that slice of users, and returns how many it
        // read.
        RefactoringUtil.doUnit("Processed %d user(s)") { skip, take ->
            XdBaseUser.all().drop(skip).take(take).let { users ->
                users.forEach { user ->
                    user.entity.let {
                        // Users without a BANNED property are skipped, and Boolean values stay
                        // untouched.
                        it.getProperty(Info.BANNED)?.let { prevValue ->
                            if (prevValue !is Boolean) {
                                val newValue = Info.toBoolean(prevValue)
                                logger.info { "Fixed banned value for user: ${user.login} (${user.uuid}) from $prevValue to $newValue" }
                                // A null conversion deletes the property, because null is not
                                // stored.
                                if (newValue != null) {
                                    it.setProperty(Info.BANNED, newValue)
                                } else {
                                    it.deleteProperty(Info.BANNED)
                                }
                            }
                        }
                    }
                }
                users.size()
            }
        }
    }

    companion object : KLogging()
}
