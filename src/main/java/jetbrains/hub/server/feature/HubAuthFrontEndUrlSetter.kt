/*
 * Parses the string with URI.create, which throws IllegalArgumentException on a malformed value,
 * then passes the URI to setAuthUrl.
 */
package jetbrains.hub.server.feature

import java.net.URI

internal class HubAuthFrontEndUrlSetter(
        private val configurer: HubAuthFrontEndUrlConfigurer
) : (String) -> Unit {
    override fun invoke(value: String) {
        configurer.parameters.urlProvider.setAuthUrl(URI.create(value))
    }
}
