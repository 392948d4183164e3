/*
 * Binds the SSL protocol name under two key names and gives the builder a setter that applies it
 * to the SSL context factory, not to the jetPass settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class DefaultSslProtocolConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.ssl.protocol")
        builder.key("jetbrains.jetpass.ssl.protocol")
        builder.apply(DefaultSslProtocolSetter(this))
    }
}
