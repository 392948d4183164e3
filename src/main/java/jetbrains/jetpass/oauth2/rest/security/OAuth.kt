package jetbrains.jetpass.oauth2.rest.security

import javax.ws.rs.NameBinding

/**
 * Marks REST resources and methods whose requests OAuthResourceFilter authenticates.
 * [ignoreEUConsent] lets users in who have not accepted the end-user agreement; this server keeps
 * no such agreement, so no request is refused for it either way.
 */
@NameBinding
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OAuth(val ignoreEUConsent: Boolean = false)
