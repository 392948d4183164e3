/*
 * Declares a String configuration parameter holding a source-map URI pattern under one key, with
 * no apply callback.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

object SourceMapsUriPatternBuilderAction: (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.frontend.sourceMaps.uriPattern")
        }
    }
}
