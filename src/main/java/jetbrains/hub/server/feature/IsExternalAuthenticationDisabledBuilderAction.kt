/*
 * Declares a Boolean configuration parameter under one key and, when its value is applied, writes
 * it into the jetPass auth settings' external-authentication disabled flag.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class IsExternalAuthenticationDisabledBuilderAction(
    private val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        with(builder) {
            key("jetbrains.hub.auth.external.disabled")

            apply {
                parameters.jetPass.auth.isExternalAuthDisabled = it
            }
        }
    }
}
