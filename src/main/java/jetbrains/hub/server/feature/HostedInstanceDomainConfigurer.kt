/*
 * Binds the hosted instance domain under the single unprefixed key domain, with a setter that
 * stores it in the jetPass settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HostedInstanceDomainConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("domain")
        builder.apply(HostedInstanceDomainSetter(this))
    }
}
