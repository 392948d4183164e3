package jetbrains.hub.server.filter

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.hub.server.maintenance.performance.PerformanceMonitor

/**
 * Wraps each request in [PerformanceMonitor.request], which logs its start and finish when
 * performance logs are enabled.
 */
class PerformanceMonitorFilter : FilterAdapter {
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        PerformanceMonitor.request(request) { chain.doFilter(request, response) }
    }
}
