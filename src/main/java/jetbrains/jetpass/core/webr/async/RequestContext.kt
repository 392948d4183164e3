package jetbrains.jetpass.core.webr.async

import javax.servlet.http.HttpServletRequest

/**
 * The servlet request served by the current thread and its base URL, set by the local scope filter
 * for the length of the request.
 */
object RequestContext {
    private val current = ThreadLocal<Pair<HttpServletRequest, String>>()

    /** [baseUrl] is empty when it could not be determined. */
    fun setRequest(request: HttpServletRequest, baseUrl: String) {
        current.set(Pair(request, baseUrl))
    }

    fun clearRequest() {
        current.remove()
    }
}
