/*
 * Entity of user details from a Google login, with a factory that fills in its identity fields and
 * its module.
 */
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmail

import kotlinx.dnq.XdNaturalEntityType

class XdGoogleUserDetails(entity: Entity) : XdAuthUserDetails(entity) {
    companion object : XdNaturalEntityType<XdGoogleUserDetails>() {
        /**
         * login, fullName and email may be null. The module is typed as XdGoogleAuthModule, so the
         * new details start with an authSetting of their own kind.
         */
        fun new(identifier: String, login: String?, fullName: String?, email: XdEmail?, authModule: XdGoogleAuthModule): XdGoogleUserDetails =
            new {
                this.identifier = identifier
                this.login = login
                this.fullName = fullName
                this.email = email
                this.authSetting = authModule
            }
    }
}
