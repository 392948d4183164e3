package jetbrains.jetpass.oauth2.server

import java.net.URI

import javax.inject.Inject

import jetbrains.jetpass.server.main.HubHostToBaseConfiguration

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import webr.framework.controller.BaseApplication

/**
 * Where the hub's OAuth server and its front-end are reached. The auth URL comes from the
 * `jetbrains.hub.auth.url` parameter; without it the hub's base URL is used.
 */
@Component("oauthURLProvider")
@Scope("local")
open class OAuthURLProvider @Inject constructor(private val hostToBaseUrlConfiguration: HubHostToBaseConfiguration) {
    @Volatile
    private var authUrl: URI? = null

    /**
     * The redirect URI of the hub's own front-end (the `jetbrains.hub.frontend` parameter).
     */
    @Volatile
    var frontEndURI: String? = null

    fun setAuthUrl(url: URI) {
        authUrl = url
    }

    /**
     * The configured auth URL, null when none is set.
     */
    fun getAuthUrl(): URI? = authUrl

    /**
     * The URL of the auth server as seen now: the configured auth URL, else the base URL of the
     * current request, else the configured base URL.
     */
    val currentURL: String
        get() = authUrl?.toString()
                ?: if (BaseApplication.getRequest() != null) hostToBaseUrlConfiguration.getBaseUrl()
                   else hostToBaseUrlConfiguration.getBaseUrlOutsideRequest()
}
