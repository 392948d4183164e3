/*
 * Lists the two key names for the performance logs flag; it is a singleton without parameters and
 * gives the builder no setter.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal object EnablePerformanceLogsConfigurer : (ConfigurationParameterBuilder<Boolean>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        builder.key("jetbrains.hub.performance.logs.enabled")
        builder.key("jetbrains.jetpass.performance.logs.enabled")
    }
}
