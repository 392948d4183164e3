package jetbrains.jetpass.oauth2.rest.security

import java.io.Closeable

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider

import com.intellij.hub.auth.basic.BasicAuthToken

import jetbrains.jetpass.auth.module.dnq.metrics.AuthMetrics
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.throttling.UsernameRateLimiter
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import mu.KLogging

import org.glassfish.jersey.server.CloseableService

import webr.framework.controller.BaseApplication

/**
 * Authenticates requests to resources marked @OAuth from their Authorization header. No header:
 * anonymous. `Basic base64(login:password)`: the user with that login, if not banned and the
 * password matches; failures count for login throttling and in the login meters. Anything else
 * (bad credentials, a malformed header, a token scheme this server does not issue) is answered 401.
 * The caller is kept for the thread while the request is processed (getSecurityContext).
 */
@Provider
@OAuth
@Priority(Priorities.AUTHENTICATION)
class OAuthResourceFilter(@Context val closeableService: CloseableService) : ContainerRequestFilter {
    private val daoContainer: JetPassDAOContainer by bean(isReal = false)
    private val rateLimiter: UsernameRateLimiter by bean(isReal = false)
    private val authMetrics: AuthMetrics by bean(isReal = false)

    override fun filter(context: ContainerRequestContext) {
        val secure = context.securityContext?.isSecure ?: false
        val header = context.getHeaderString(HttpHeaders.AUTHORIZATION)
        val securityContext = if (header.isNullOrBlank()) {
            OAuthSecurityContext(null, null, secure)
        } else {
            authenticate(header, secure)
        }
        if (securityContext == null) {
            context.abortWith(unauthorized())
            return
        }
        CURRENT.set(securityContext)
        context.securityContext = securityContext
        // Dropped when the request's resources are closed, so pooled threads keep no stale caller.
        closeableService.add(Closeable { if (CURRENT.get() === securityContext) CURRENT.remove() })
    }

    private fun authenticate(header: String, secure: Boolean): OAuthSecurityContext? {
        if (!BasicAuthToken.isBasic(header)) {
            logger.debug { "Unsupported authorization scheme" }
            return null
        }
        val token = try {
            BasicAuthToken.decodeHeader(header)
        } catch (e: IllegalArgumentException) {
            logger.debug { "Malformed Basic authorization header: ${e.message}" }
            return null
        }
        val address = BaseApplication.getRequest()?.remoteAddr
        authMetrics.incLoginMeter(BASIC)
        if (!rateLimiter.isAllowed(token.username, address)) {
            logger.warn { "Login of [${token.username}] from $address refused: too many failed attempts" }
            authMetrics.incFailedLoginMeter(BASIC)
            return null
        }
        val user = legacyTransactional {
            XdUser.query(XdUser::login eq token.username).firstOrNull()
                    ?.takeIf { !it.banned && it.checkPassword(token.password) }
                    ?.let { daoContainer.jetPassUserDAO.wrapEntity(it) }
        }
        if (user == null) {
            rateLimiter.registerFailure(token.username, address)
            authMetrics.incFailedLoginMeter(BASIC)
            return null
        }
        rateLimiter.registerSuccess(token.username)
        return OAuthSecurityContext(user, token.username, secure)
    }

    private fun unauthorized(): Response = Response.status(Response.Status.UNAUTHORIZED)
            .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Hub\"")
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(ErrorJSON(
                    error_code = Response.Status.UNAUTHORIZED.statusCode,
                    error = "unauthorized",
                    error_description = "Invalid credentials"))
            .build()

    companion object : KLogging() {
        private const val BASIC = "Basic"

        private val CURRENT = ThreadLocal<OAuthSecurityContext>()

        /**
         * The caller of the REST request processed on this thread; null outside an @OAuth request.
         */
        @JvmStatic
        fun getSecurityContext(): OAuthSecurityContext? = CURRENT.get()
    }
}
