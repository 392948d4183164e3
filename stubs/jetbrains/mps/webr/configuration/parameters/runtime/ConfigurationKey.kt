// Stand-in for the web framework's configuration key (not available from a registry): a key name in
// one configuration source.
package jetbrains.mps.webr.configuration.parameters.runtime

import jetbrains.mps.webr.configuration.parameters.runtime.source.ConfigurationSource

class ConfigurationKey @JvmOverloads constructor(
    val name: String,
    val source: ConfigurationSource,
    val isEditable: Boolean = true
) {
    fun read(): String? = source.getValue(name)

    override fun toString() = "$name ($source)"
}
