package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Configures the widgets repository URL parameter; applied to a builder of String values.
 */
internal object HubInternalConfigurationParametersWidgetsRepositoryUrl : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.widgets.repository.url")
            // The key is set first, then the setter is attached to the same builder.
            apply(WidgetsRepositoryUrlSetter)
        }
    }
}
