/*
 * Binds the backup cron expression under a single key and gives the builder a setter that copies
 * the string unchanged into the jetPass settings of parameters.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class BackupCronExpressionConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.backup.cron")
        builder.apply(BackupCronExpressionSetter(this))
    }
}
