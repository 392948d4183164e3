/*
 * Entity of a Google external OAuth2 auth module.
 */
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module

import kotlinx.dnq.XdNaturalEntityType

class XdGoogleAuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {
    companion object : XdNaturalEntityType<XdGoogleAuthModule>() {
        /**
         * Creates and stores a module with only its name set; every other field keeps its default.
         */
        fun new(name: String): XdGoogleAuthModule = new { this.name = name }
    }
}
