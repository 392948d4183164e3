/*
 * Declares a Boolean configuration parameter under a single key, with no apply callback, so
 * nothing here consumes its value.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

object LegacyDashboardImportForceBuilderAction: (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        with(builder) {
            key("jetbrains.hub.dashboard.reimport")
        }
    }
}
