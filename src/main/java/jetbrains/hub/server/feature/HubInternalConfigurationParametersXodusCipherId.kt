/*
 * Configures a String configuration parameter under the Xodus cipher id key, with no other
 * settings on the builder.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal object HubInternalConfigurationParametersXodusCipherId : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.exodus.cipherId")
        }
    }
}
