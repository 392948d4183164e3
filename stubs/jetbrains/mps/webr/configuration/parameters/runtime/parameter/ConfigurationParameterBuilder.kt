// Stand-in for the web framework's configuration parameter builder (not available from a registry):
// what a parameter declaration configures: keys, setters, default value, how it shows in logs.
package jetbrains.mps.webr.configuration.parameters.runtime.parameter

import javax.servlet.ServletContext
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationKey
import jetbrains.mps.webr.configuration.parameters.runtime.source.ConfigurationSource

class ConfigurationParameterBuilder<T : Any>(
    private val jndiSource: ConfigurationSource?,
    private val systemSource: ConfigurationSource?,
    private val webSource: ConfigurationSource?
) {
    private class KeyDeclaration(val name: String, val editable: Boolean, val isSystemProperty: Boolean)

    private val keyDeclarations = mutableListOf<KeyDeclaration>()
    private val setters = mutableListOf<(T) -> Unit>()
    private var secure = false
    private var defaultValue: T? = null

    /** Shown as an empty string in logs. */
    var hideInLogs: Boolean = false

    /**
     * Adds a key, read from JNDI, from the system properties (unless [isSystemProperty] is false) and
     * from the servlet context init parameters.
     */
    fun key(name: String, setEditable: Boolean = true, isSystemProperty: Boolean = true) {
        keyDeclarations.add(KeyDeclaration(name, setEditable, isSystemProperty))
    }

    /** Adds a setter that [ConfigurationParameter.apply] hands the configured value to. */
    fun apply(setter: (T) -> Unit) {
        setters.add(setter)
    }

    fun setSecureValueInLogs(secure: Boolean) {
        this.secure = secure
    }

    fun setDefaultValue(value: T) {
        defaultValue = value
    }

    /**
     * The parameter. Without any declared key, the key is made from the label: `jetbrains.hub.`
     * followed by its words in lower case, joined by dots, with characters other than letters and
     * digits left out ("Hide Services Menu" -> "jetbrains.hub.hide.services.menu").
     */
    fun build(label: String, type: ParameterType, default: (() -> T?)?, servletContext: ServletContext?): ConfigurationParameter<T> {
        val declarations = keyDeclarations.ifEmpty { listOf(KeyDeclaration(keyFromLabel(label), true, true)) }
        val keys = listOfNotNull(jndiSource, systemSource, webSource).flatMap { source ->
            declarations
                    .filter { source !== systemSource || it.isSystemProperty }
                    .map { ConfigurationKey(it.name, source, it.editable) }
        }
        val allSetters = setters.toList()
        return ConfigurationParameter(keys, label, defaultValue, type, secure, hideInLogs, default, servletContext) { value ->
            allSetters.forEach { it(value) }
        }
    }

    companion object {
        fun keyFromLabel(label: String): String = "jetbrains.hub." + label.lowercase()
                .split(Regex("\\s+"))
                .map { word -> word.filter { it.isLetterOrDigit() } }
                .filter { it.isNotEmpty() }
                .joinToString(".")
    }
}
