/*
 * Implementers supply only the HTTP-typed doFilter, and init and destroy default to no-ops, so a
 * filter overrides init only when it needs the FilterConfig.
 */
package jetbrains.hub.server.filter

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

// Servlet filter that only handles HTTP requests; the generic doFilter casts and delegates.
interface FilterAdapter : Filter {
    override fun init(filterConfig: FilterConfig) {}
    override fun destroy() {}
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        // A request or response that is not HTTP makes this cast throw ClassCastException before
        // any implementer code runs.
        doFilter(request as HttpServletRequest, response as HttpServletResponse, chain)
    }

    fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain)
}
