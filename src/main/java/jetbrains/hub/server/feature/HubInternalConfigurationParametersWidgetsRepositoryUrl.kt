package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Configures the widgets repository URL parameter; applied to a builder of String values.
 */
internal object HubInternalConfigurationParametersWidgetsRepositoryUrl : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.apply {
            key("jetbrains.hub.widgets.repository.url")
            // The key is set first, then the further settings from the details object are applied
            // to the same builder.
            apply(HubInternalConfigurationParametersWidgetsRepositoryUrlDetails)
        }
    }
}
