package jetbrains.hub.server.filter

import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Sets the x-frame-options header to SAMEORIGIN so that pages cannot be rendered
 * in a frame of another origin (clickjacking protection).
 */
class XFrameOptionsFilter : FilterAdapter {
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // The header is added before the chain runs, so it is set before any handler can commit
        // the response.
        response.addHeader(XFrameOptions.SameOrigin)
        chain.doFilter(request, response)
    }
}
