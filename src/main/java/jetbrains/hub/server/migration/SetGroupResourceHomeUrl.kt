/*
 * Rebuilds the home URL of user group resources in two passes. The first pass clears any URL
 * already set, and the second gives each resource with a null URL a relative groups path built
 * from the group's uuid.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.doUnit
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query

class SetGroupResourceHomeUrl(
    override var previousMigration: MigrationImpl
) : PluggedMigrationImpl() {

    override fun apply() {
        doUnit(
            "Cleared %d old group resource URLs",
            {
                XdUserGroup.query(not(XdUserGroup::resource.matches(XdResource::homeUrl eq null)))
            },
            {
                it.resource.homeUrl = null
            }
        )

        // This pass runs after the clearing pass, so its null filter also picks up the URLs just
        // cleared. Swapping the two passes would make the clearing pass wipe the new URLs.
        doUnit(
            "Set %d new group resource URLs",
            {
                XdUserGroup.query(XdUserGroup::resource.matches(XdResource::homeUrl eq null))
            },
            {
                it.resource.homeUrl = "./groups/${it.uuid}"
            }
        )
    }
}
