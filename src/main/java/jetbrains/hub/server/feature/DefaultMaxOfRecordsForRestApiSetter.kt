/*
 * Passes the integer straight to setDefaultTop on the jetPass settings, with no bounds check here.
 */
package jetbrains.hub.server.feature

internal class DefaultMaxOfRecordsForRestApiSetter(
        private val configurer: DefaultMaxOfRecordsForRestApiConfigurer
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        configurer.parameters.jetPass.setDefaultTop(value)
    }
}
