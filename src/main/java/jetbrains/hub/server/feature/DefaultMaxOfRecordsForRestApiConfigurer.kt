/*
 * Binds the integer REST default top value under two key names, the hub and jetpass spellings, and
 * gives the builder a setter that stores it in the jetPass settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class DefaultMaxOfRecordsForRestApiConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<Int>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<Int>) {
        builder.key("jetbrains.hub.rest.defaultTop")
        builder.key("jetbrains.jetpass.rest.defaultTop")
        builder.apply(DefaultMaxOfRecordsForRestApiSetter(this))
    }
}
