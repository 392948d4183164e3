/*
 * Declares a Boolean configuration parameter under two keys; as an object it keeps no state and
 * registers no apply callback.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

object IsDebugModeEnabledBuilderAction: (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        with(builder) {
            key("jetbrains.jetpass.debugMode")
            key("is-debug-mode")
        }
    }
}
