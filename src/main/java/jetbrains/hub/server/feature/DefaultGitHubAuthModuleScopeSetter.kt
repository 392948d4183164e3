/*
 * Writes the value unchanged as the default GitHub scope through the auth object reached from the
 * configurer's parameters.
 */
package jetbrains.hub.server.feature

internal class DefaultGitHubAuthModuleScopeSetter(
        private val configurer: DefaultGitHubAuthModuleScopeConfigurer
) : (String) -> Unit {
    override fun invoke(value: String) {
        configurer.parameters.jetPass.auth.setDefaultGithubScope(value)
    }
}
