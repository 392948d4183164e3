// Stand-in for the web framework's configuration parameter (not available from a registry): a typed
// value read from its keys (first key with a parsable value wins), else its default.
package jetbrains.mps.webr.configuration.parameters.runtime.parameter

import javax.servlet.ServletContext
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationKey
import mu.KLogging
import webr.framework.controller.BaseApplication

class ConfigurationParameter<T : Any>(
    val keys: List<ConfigurationKey>,
    val description: String,
    val defaultValue: T?,
    val type: ParameterType,
    val secureValueInLogs: Boolean,
    val hideInLogs: Boolean,
    private val default: (() -> T?)? = null,
    private val servletContext: ServletContext? = null,
    private val setter: (T) -> Unit
) {
    companion object : KLogging() {
        const val MASK = "*****"
    }

    /** The remembered bad value, so an unparsable value is logged once, not on every read. */
    @Volatile
    private var reportedBadValue: String? = null

    /** Name of the first key. */
    val key: String
        get() = keys.firstOrNull()?.name ?: ""

    /**
     * The value of the first key, in key order, that has a parsable value; null when none has.
     */
    val configuredValue: T?
        get() {
            for (configurationKey in keys) {
                val text = configurationKey.read() ?: continue
                val parsed = type.parse(text)
                if (parsed != null) {
                    @Suppress("UNCHECKED_CAST")
                    return parsed as T
                }
                val bad = "${configurationKey.name}=$text"
                if (reportedBadValue != bad) {
                    reportedBadValue = bad
                    logger.warn { "Ignoring configuration parameter $configurationKey: '$text' is not a ${type.name.lowercase()}" }
                }
            }
            return null
        }

    /**
     * The configured value, else the default. The default is computed in the set's servlet context
     * when the reading thread has none (a JMX thread, say). A default computation that fails (for
     * example, before the beans it reads exist) counts as no default.
     */
    val value: T?
        get() = configuredValue ?: defaultValue ?: default?.let {
            val outside = servletContext != null && BaseApplication.getServletContext() == null
            if (outside) BaseApplication.setServletContext(servletContext)
            try {
                it()
            } catch (e: Exception) {
                logger.debug(e) { "No default for configuration parameter $key" }
                null
            } finally {
                if (outside) BaseApplication.setServletContext(null)
            }
        }

    /** Hands the configured value, if any, to the setter. */
    fun apply() {
        configuredValue?.let(setter)
    }

    /** `key = value`, the value masked when it is secure; blank when hidden in logs. */
    override fun toString(): String {
        if (hideInLogs) {
            return ""
        }
        val shown = value?.let { if (secureValueInLogs) MASK else it.toString() } ?: ""
        return "$key = $shown"
    }
}
