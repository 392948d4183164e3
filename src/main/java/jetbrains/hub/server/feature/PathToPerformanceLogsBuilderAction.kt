/*
 * Declares a String configuration parameter for the performance log path under a hub key and a
 * jetpass key; the stateless object registers no apply callback.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

object PathToPerformanceLogsBuilderAction: (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.performance.logs.path")
            key("jetbrains.jetpass.performance.logs.path")
        }
    }
}
