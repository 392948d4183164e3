/*
 * User details of OpenID logins, relinked to the single OpenID module when their module is missing
 * or wrong.
 */
package jetbrains.jetpass.auth.module.openid.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthUserDetails

import kotlinx.dnq.XdNaturalEntityType

class XdOpenIDUserDetails(entity: Entity) : XdAuthUserDetails(entity) {
    companion object : XdNaturalEntityType<XdOpenIDUserDetails>()
}
