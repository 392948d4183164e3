/*
 * Binds the auth front-end URL under two key names, the hub and jetpass spellings, and gives the
 * builder a setter that turns it into a URI for the URL provider.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubAuthFrontEndUrlConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.auth.url")
        builder.key("jetbrains.jetpass.auth.url")
        builder.apply(HubAuthFrontEndUrlSetter(this))
    }
}
