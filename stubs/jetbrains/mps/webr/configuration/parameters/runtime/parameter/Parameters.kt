// Stand-in for the web framework's configuration parameter delegates (not available from a registry):
// `val x: String? by stringParameter(...)` declares a parameter of a ConfigurationParameters set and
// reads its value.
package jetbrains.mps.webr.configuration.parameters.runtime.parameter

import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun stringParameter(
    description: String,
    default: (() -> String?)? = null,
    configure: ConfigurationParameterBuilder<String>.() -> Unit = {}
) = ParameterDeclaration(description, ParameterType.STRING, default, configure)

fun booleanParameter(
    description: String,
    default: (() -> Boolean?)? = null,
    configure: ConfigurationParameterBuilder<Boolean>.() -> Unit = {}
) = ParameterDeclaration(description, ParameterType.BOOLEAN, default, configure)

fun intParameter(
    description: String,
    default: (() -> Int?)? = null,
    configure: ConfigurationParameterBuilder<Int>.() -> Unit = {}
) = ParameterDeclaration(description, ParameterType.INT, default, configure)

fun longParameter(
    description: String,
    default: (() -> Long?)? = null,
    configure: ConfigurationParameterBuilder<Long>.() -> Unit = {}
) = ParameterDeclaration(description, ParameterType.LONG, default, configure)

/**
 * Builds the parameter and registers it in the set when the property is declared, that is while the
 * set is constructed, so the set lists its parameters in declaration order.
 */
class ParameterDeclaration<T : Any>(
    private val description: String,
    private val type: ParameterType,
    private val default: (() -> T?)?,
    private val configure: ConfigurationParameterBuilder<T>.() -> Unit
) : PropertyDelegateProvider<ConfigurationParameters, ReadOnlyProperty<ConfigurationParameters, T?>> {

    override fun provideDelegate(thisRef: ConfigurationParameters, property: KProperty<*>): ReadOnlyProperty<ConfigurationParameters, T?> {
        val builder = ConfigurationParameterBuilder<T>(thisRef.jndiSource, thisRef.systemSource, thisRef.webSource)
        builder.configure()
        val parameter = builder.build(description, type, default, thisRef.servletContext)
        thisRef.addParameter(parameter)
        return ReadOnlyProperty { _, _ -> parameter.value }
    }
}
