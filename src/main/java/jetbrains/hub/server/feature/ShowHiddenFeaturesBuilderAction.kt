/*
 * Declares a Boolean configuration parameter under one key and hands its value to the feature
 * DAO's setShowHiddenFeatures when applied.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Builder to show hidden features.
 */
class ShowHiddenFeaturesBuilderAction(
    private val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        with(builder) {
            key("jetbrains.hub.features.hidden.show")
            // Sets the builder's hideInLogs flag before the apply callback is registered.
            hideInLogs = true

            apply {
                parameters.daoContainer.jetPassFeatureDAO.setShowHiddenFeatures(it)
            }
        }
    }
}
