/*
 * Sets fixed security headers on every response before passing it down the chain. setHeader
 * replaces any earlier value, and setting them first applies them before downstream code can
 * commit the response.
 */
package jetbrains.hub.server.filter

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class SecurityHeadersFilter : FilterAdapter {
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        response.setHeader("X-XSS-Protection", "1; mode=block")
        response.setHeader("X-Content-Type-Options", "nosniff")
        response.setHeader("Referrer-Policy", "strict-origin-when-cross-origin")
        response.setHeader("Server", "JetBrains Hub")
        chain.doFilter(request, response)
    }
}
