/*
 * Binds the verified service IDs parameter: three key names go to the builder, then a setter that
 * writes the parsed value into the jetPass settings of parameters.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class AutoverifiedServiceIdsConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.verifiedServiceIds")
        builder.key("jetbrains.jetpass.verifiedServiceIds")
        // Unprefixed legacy key: only the last flag of key() is set explicitly.
        builder.key("verifiedServiceIds", isSystemProperty = false)
        // The setter reads parameters back through this instance, so that property has to stay
        // visible.
        builder.apply(AutoverifiedServiceIdsSetter(this))
    }
}
