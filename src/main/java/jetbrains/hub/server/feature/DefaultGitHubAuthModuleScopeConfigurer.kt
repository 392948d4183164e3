/*
 * Binds the default scope for the GitHub auth module under one key, with a setter that writes it
 * into the auth part of the jetPass settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class DefaultGitHubAuthModuleScopeConfigurer(
        val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.github.scope.default")
        builder.apply(DefaultGitHubAuthModuleScopeSetter(this))
    }
}
