package jetbrains.jetpass.auth.module.openid.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

/**
 * An OpenID provider. urlPattern is a regular expression over the OpenID URLs it serves.
 */
class XdOpenIDAuthModule(entity: Entity) : XdAuthModule(entity) {
    companion object : XdNaturalEntityType<XdOpenIDAuthModule>()

    var urlPattern by xdStringProp()

    /**
     * Whether the URL matches the pattern (false without a valid pattern).
     */
    fun matchesUrl(url: String): Boolean =
        try {
            urlPattern?.toRegex()?.matches(url) ?: false
        } catch (e: java.util.regex.PatternSyntaxException) {
            false
        }
}
