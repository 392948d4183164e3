/*
 * Publishes the servlet context and the current request to BaseApplication and RequestContext
 * while the rest of the chain runs, then clears them. init must run first to capture the servlet
 * context; otherwise null is published.
 */
package jetbrains.hub.server.filter

import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.jetpass.core.webr.async.RequestContext

import webr.framework.controller.BaseApplication

class LocalScopeFilter : FilterAdapter {
    var servletContext: ServletContext? = null
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        try {
            BaseApplication.setServletContext(servletContext)
            BaseApplication.setRequest(request)
            // If no default base URL is available, the empty string is passed instead.
            RequestContext.setRequest(request, BaseApplication.getDefaultBaseURL()?.toString() ?: "")
            chain.doFilter(request, response)
        } finally {
            // Clearing in finally, in reverse order of setup, keeps this request's state from
            // outliving it even when the chain throws.
            RequestContext.clearRequest()
            BaseApplication.setRequest(null)
            BaseApplication.setServletContext(null)
        }
    }

    override fun init(filterConfig: FilterConfig) {
        servletContext = filterConfig.servletContext
    }
}
