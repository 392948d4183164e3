/*
 * Stores the raw string as the backup cron expression; no parsing or checks happen here.
 */
package jetbrains.hub.server.feature

internal class BackupCronExpressionSetter(
        private val configurer: BackupCronExpressionConfigurer
) : (String) -> Unit {
    override fun invoke(value: String) {
        configurer.parameters.jetPass.setBackupCronExpression(value)
    }
}
