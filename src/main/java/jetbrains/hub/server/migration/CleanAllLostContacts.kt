/*
 * Deletes contacts that have no details and are not used as the email or jabber of any profile. It
 * logs each contact it deletes and then the total count.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import mu.KLogging

class CleanAllLostContacts(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        val contactsNotFromDetails = XdContact.query(XdContact::details eq null)
        val emailFromProfiles = XdProfile.all().mapDistinct(XdProfile::email)
        val jabberFromProfiles = XdProfile.all().mapDistinct(XdProfile::jabber)
        // Excluding the distinct emails and jabbers of all profiles keeps a detail-less contact
        // that a profile still uses through either field.
        val orphans = contactsNotFromDetails.exclude(emailFromProfiles).exclude(jabberFromProfiles)

        // The total is logged even when it is zero.
        var count = 0
        for (orphan in orphans) {
            count++
            logger.info("Detected orphan contact: ${orphan.presentation}")
            orphan.delete()
        }
        logger.info("We have detected and deleted $count orphan(s)")
    }

    companion object : KLogging()
}
