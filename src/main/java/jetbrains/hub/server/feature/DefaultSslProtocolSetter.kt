/*
 * Sets the protocol on the SSL context factory held by parameters; the string is passed unchanged.
 */
package jetbrains.hub.server.feature

internal class DefaultSslProtocolSetter(
        private val configurer: DefaultSslProtocolConfigurer
) : (String) -> Unit {
    override fun invoke(value: String) {
        configurer.parameters.sslContextFactory.setProtocol(value)
    }
}
