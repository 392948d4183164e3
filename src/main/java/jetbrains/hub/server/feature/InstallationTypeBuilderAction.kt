/*
 * Declares a single-key String configuration parameter and, through the apply callback, copies its
 * value into the jetPass installation type of the shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class InstallationTypeBuilderAction(
    private val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.installation.type")

            apply {
                parameters.jetPass.hubInstallationType = it
            }
        }
    }
}
