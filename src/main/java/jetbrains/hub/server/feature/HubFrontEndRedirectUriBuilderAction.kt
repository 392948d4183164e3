/*
 * Declares a String configuration parameter under three keys and routes its value into two
 * front-end URI fields held by the shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class HubFrontEndRedirectUriBuilderAction(
    private val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.frontend")
            key("jetbrains.jetpass.frontend")
            key("frontend", setEditable = false)
            apply {
                // Both targets receive the same value, so they stay in step.
                parameters.jetPass.frontEndUri = it
                parameters.urlProvider.frontEndURI = it
            }
        }
    }
}
