/*
 * Declares a String configuration parameter under one key for the log directory, without an apply
 * callback or shared state.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

object LogsFolderBuilderAction: (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.logDir")
        }
    }
}
