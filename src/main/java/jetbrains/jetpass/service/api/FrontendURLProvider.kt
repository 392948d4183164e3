package jetbrains.jetpass.service.api

import javax.inject.Inject

import jetbrains.jetpass.server.main.HubHostToBaseConfiguration
import jetbrains.jetpass.userManagement.persistence.UriConcatenator

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import webr.framework.controller.BaseApplication

/**
 * URLs of the hub front-end's pages, under the base URL of the current request (or the configured
 * one outside a request).
 */
@Component("frontendURLProvider")
@Scope("local")
open class FrontendURLProvider @Inject constructor(private val hostToBaseUrlConfiguration: HubHostToBaseConfiguration) {

    /**
     * The page that shows an error to the user; callers add `error_description`.
     */
    open val errorUrl: String
        get() = UriConcatenator.concat(baseUrl(), "error").toASCIIString()

    private fun baseUrl(): String =
            if (BaseApplication.getRequest() != null) hostToBaseUrlConfiguration.getBaseUrl()
            else hostToBaseUrlConfiguration.getBaseUrlOutsideRequest()
}
