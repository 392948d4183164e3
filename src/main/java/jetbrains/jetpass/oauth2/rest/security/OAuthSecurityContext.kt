package jetbrains.jetpass.oauth2.rest.security

import java.security.Principal

import javax.ws.rs.core.SecurityContext

import jetbrains.jetpass.api.authority.AuthorityHolder

/**
 * The caller of a REST request: [authorityHolder] is the authenticated user, null for an anonymous
 * request.
 */
class OAuthSecurityContext(
    val authorityHolder: AuthorityHolder?,
    private val login: String?,
    private val secure: Boolean
) : SecurityContext {
    override fun getUserPrincipal(): Principal? = login?.let { Principal { it } }

    override fun isUserInRole(role: String) = false

    override fun isSecure() = secure

    override fun getAuthenticationScheme(): String? = if (authorityHolder != null) SecurityContext.BASIC_AUTH else null
}
