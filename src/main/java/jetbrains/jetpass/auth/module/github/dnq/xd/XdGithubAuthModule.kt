/*
 * Entity of a GitHub external OAuth2 auth module, which adds a scope string.
 */
package jetbrains.jetpass.auth.module.github.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdGithubAuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {
    /**
     * The entity type that all() queries run on.
     */
    companion object : XdNaturalEntityType<XdGithubAuthModule>()

    /**
     * The OAuth scope requested from GitHub.
     */
    var scope by xdStringProp()
}
