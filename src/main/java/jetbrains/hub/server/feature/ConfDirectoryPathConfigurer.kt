/*
 * Binds the backup configuration directory path under two key names, the hub and jetpass
 * spellings, and gives the builder a setter that stores the path in the jetPass settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class ConfDirectoryPathConfigurer (
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.backup.confLocation")
        builder.key("jetbrains.jetpass.backup.confLocation")
        builder.apply(ConfDirectoryPathSetter(this))
    }
}
