/*
 * User details of GitHub logins, relinked to the single GitHub module when their authSetting is
 * wrong.
 */
package jetbrains.jetpass.auth.module.github.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthUserDetails

import kotlinx.dnq.XdNaturalEntityType

class XdGithubUserDetails(entity: Entity) : XdAuthUserDetails(entity) {
    companion object : XdNaturalEntityType<XdGithubUserDetails>()
}
