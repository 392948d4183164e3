/*
 * Fills the SLF4J MDC with per-request details before the chain runs and removes them afterwards,
 * so log lines written during the request carry that context. The details are remote address,
 * token, method and path, user, domain and the detailed-log flag. beforeRequest and afterRequest
 * are paired through try/finally, and afterRequest removes every key that beforeRequest may set,
 * including the optional ones.
 */
package jetbrains.hub.server.filter

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.hub.server.RequestRepresentation

import org.slf4j.MDC

class LoggingFilter : FilterAdapter {
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        try {
            beforeRequest(request)
            chain.doFilter(request, response)
        } finally {
            afterRequest()
        }
    }

    private fun beforeRequest(request: HttpServletRequest) {
        val requestPresentation = RequestRepresentation.parseRequest(request)
        MDC.put(REMOTE_ADDR, requestPresentation.remoteAddr)
        MDC.put(CURRENT_TOKEN, requestPresentation.token)
        MDC.put(CURRENT_REQUEST, "${requestPresentation.method} ${requestPresentation.request}")
        val user = requestPresentation.user
        // Optional keys are put only when non-null; afterRequest removes them unconditionally,
        // which is harmless when they were never set.
        if (user != null) {
            MDC.put(CURRENT_USER, user)
        }
        val domain = request.servletContext.getInitParameter("domain")
        if (domain != null) {
            MDC.put("domain", domain)
        }
        val detailedLogEnabled = request.servletContext.getInitParameter(DETAILED_LOG_ENABLED)
        if (detailedLogEnabled != null) {
            MDC.put(DETAILED_LOG_ENABLED, detailedLogEnabled)
        }
        // This ThreadLocal is cleared in afterRequest so that a reused thread does not keep the
        // previous request's summary.
        THREAD_NAME.set(requestPresentation.toString())
    }

    private fun afterRequest() {
        THREAD_NAME.remove()
        MDC.remove(CURRENT_USER)
        MDC.remove(CURRENT_REQUEST)
        MDC.remove(CURRENT_TOKEN)
        MDC.remove(REMOTE_ADDR)
        MDC.remove("domain")
        MDC.remove(DETAILED_LOG_ENABLED)
    }

    companion object {
        private val THREAD_NAME = ThreadLocal<String>()
        private const val CURRENT_USER = "user"
        private const val REMOTE_ADDR = "remoteAddr"
        private const val CURRENT_REQUEST = "request"
        private const val CURRENT_TOKEN = "token"
        private const val DETAILED_LOG_ENABLED = "jetbrains.hub.log.detailed.enabled"
    }
}
