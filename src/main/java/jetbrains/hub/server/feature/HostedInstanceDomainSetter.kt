/*
 * Stores the domain string unchanged through the configurer's parameters; no validation happens
 * here.
 */
package jetbrains.hub.server.feature

internal class HostedInstanceDomainSetter (
        private val configurer: HostedInstanceDomainConfigurer
) : (String) -> Unit {
    override fun invoke(value: String) {
        configurer.parameters.jetPass.setHostedInstanceDomain(value)
    }
}
