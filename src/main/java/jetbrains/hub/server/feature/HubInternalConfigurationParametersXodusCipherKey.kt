/*
 * Configures a String configuration parameter under the Xodus cipher key and marks its value as
 * secure for logging.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal object HubInternalConfigurationParametersXodusCipherKey : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            setSecureValueInLogs(true)
            key("jetbrains.hub.exodus.cipherKey")
        }
    }
}
