/*
 * Supplies the application's base URL. While a request is being handled it uses the
 * request-derived default. Otherwise it falls back to the inherited lookup and logs a warning.
 */
package jetbrains.jetpass.server.main

import mu.KLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication
import webr.framework.url.HostToBaseUrlConfiguration

@Component("hostToBaseUrlConfiguration")
@Scope("local")
open class HubHostToBaseConfiguration : HostToBaseUrlConfiguration() {
    override fun getBaseUrl(): String {
        val baseUrl = if (BaseApplication.getRequest() != null) {
            logger.debug { "Get base url inside of request processing." }
            BaseApplication.getDefaultBaseURL()!!.toString()
        } else {
            val message = "Get base url outside of request processing."
            if (logger.isWarnEnabled) {
                // A fresh Throwable is logged so that the warning carries the stack trace of the
                // caller that asked outside a request.
                logger.warn(Throwable(), { message })
            }
            super.getBaseUrl()
        }
        logger.debug { "BaseUrl: $baseUrl" }
        return baseUrl
    }

    /**
     * With an empty host mapping, only the localhost default is configured for lookups made
     * outside a request.
     */
    init {
        defaultBaseUrl = "http://localhost:8080"
        hostToBaseUrlMapping = emptyMap()
    }

    fun getBaseUrlOutsideRequest(): String {
        logger.debug { "Get base url outside of request processing." }
        return super.getBaseUrl()
    }

    companion object: KLogging()
}
