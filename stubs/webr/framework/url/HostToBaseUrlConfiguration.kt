// Stand-in for the web framework's base URL configuration (not available from a registry): a default
// base URL and base URLs per request host.
package webr.framework.url

import webr.framework.controller.BaseApplication

open class HostToBaseUrlConfiguration {
    var defaultBaseUrl: String? = null
    var hostToBaseUrlMapping: Map<String, String> = emptyMap()

    /**
     * The base URL mapped to the current request's host, else the default one.
     */
    open fun getBaseUrl(): String {
        val host = BaseApplication.getRequest()?.serverName
        return host?.let { hostToBaseUrlMapping[it] }
                ?: defaultBaseUrl
                ?: throw IllegalStateException("No base URL configured")
    }
}
