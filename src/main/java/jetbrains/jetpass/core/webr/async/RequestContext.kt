package jetbrains.jetpass.core.webr.async

import javax.servlet.http.HttpServletRequest

/**
 * The servlet request served by the current thread and its base URL, set by the local scope filter
 * for the length of the request.
 */
object RequestContext {
    private val current = ThreadLocal<Pair<HttpServletRequest, String>>()

    val request: HttpServletRequest? get() = current.get()?.first

    /**
     * The request's base URL; empty when it could not be determined, null outside a request.
     */
    val baseUrl: String? get() = current.get()?.second

    fun setRequest(request: HttpServletRequest, baseUrl: String) {
        current.set(Pair(request, baseUrl))
    }

    fun clearRequest() {
        current.remove()
    }
}
