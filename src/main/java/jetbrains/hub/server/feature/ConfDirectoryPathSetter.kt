/*
 * Stores the path string unchanged; it is not resolved or checked against the file system here.
 */
package jetbrains.hub.server.feature

internal class ConfDirectoryPathSetter (
        private val configurer: ConfDirectoryPathConfigurer
) : (String) -> Unit {
    override fun invoke(value: String) {
        configurer.parameters.jetPass.setConfDirectoryPath(value)
    }
}
