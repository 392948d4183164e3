/*
 * Passes the integer as given; no range check on zero or negative counts happens here.
 */
package jetbrains.hub.server.feature

internal class BackupFilesRotationSetter(
        private val configurer: BackupFilesRotationConfigurer
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        configurer.parameters.jetPass.setBackupCountToKeep(value)
    }
}
