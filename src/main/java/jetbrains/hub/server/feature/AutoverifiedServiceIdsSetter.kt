/*
 * Splits the comma-separated value into a set, so "a,b,a" gives {a, b}; spaces around commas are
 * kept.
 */
package jetbrains.hub.server.feature

internal class AutoverifiedServiceIdsSetter(
        private val configurer: AutoverifiedServiceIdsConfigurer
) : (String) -> Unit {
    override fun invoke(value: String) {
        configurer.parameters.jetPass.setAprioryVerifiedServiceIds(value.split(",").toSet())
    }
}
