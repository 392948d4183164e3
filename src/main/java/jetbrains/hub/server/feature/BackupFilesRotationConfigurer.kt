/*
 * Binds the integer count of backup files to keep under one key, then gives the builder a setter
 * that writes it into the jetPass settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class BackupFilesRotationConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<Int>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<Int>) {
        builder.key("jetbrains.hub.backup.countToKeep")
        builder.apply(BackupFilesRotationSetter(this))
    }
}
