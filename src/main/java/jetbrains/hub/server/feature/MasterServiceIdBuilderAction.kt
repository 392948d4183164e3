/*
 * Declares a String configuration parameter reachable under three keys, one hub and two jetpass,
 * and stores its value as the jetPass master service ID.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class MasterServiceIdBuilderAction(
    private val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.masterServiceId")
            key("jetbrains.jetpass.masterServiceId")
            key("jetbrains.jetpass.hostServiceId")

            apply {
                parameters.jetPass.masterServiceID = it
            }
        }
    }
}
