/*
 * Configures a Long configuration parameter under the Xodus cipher basic IV key and marks its
 * value as secure for logging.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal object HubInternalConfigurationParametersXodusCipherBasicIV : (ConfigurationParameterBuilder<Long>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<Long>) {
        with(builder) {
            setSecureValueInLogs(true)
            key("jetbrains.hub.exodus.cipherBasicIV")
        }
    }
}
