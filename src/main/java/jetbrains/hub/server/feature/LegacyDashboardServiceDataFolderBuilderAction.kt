/*
 * Declares a String configuration parameter under one key for the legacy dashboard data directory
 * and registers no apply callback.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

object LegacyDashboardServiceDataFolderBuilderAction: (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.dashboard.dataDir")
        }
    }
}
