// Stand-in for the web framework's configuration sources (not available from a registry): where a
// configuration key's raw text value is read from.
package jetbrains.mps.webr.configuration.parameters.runtime.source

import javax.naming.Context
import javax.naming.InitialContext
import javax.naming.NamingException
import javax.servlet.ServletContext

interface ConfigurationSource {
    /** The raw value of the key, or null when this source has none. */
    fun getValue(key: String): String?
}

/** Entries of the naming context `java:comp/env`. */
class JndiConfigurationSource(private val env: Context) : ConfigurationSource {
    override fun getValue(key: String): String? = try {
        env.lookup(key)?.toString()
    } catch (e: NamingException) {
        null
    }

    override fun toString() = "JNDI"

    companion object {
        const val ENV = "java:comp/env"

        /** The source over `java:comp/env` of that context, or null when the context does not answer. */
        @JvmStatic
        fun create(ic: InitialContext): JndiConfigurationSource? = try {
            (ic.lookup(ENV) as? Context)?.let { JndiConfigurationSource(it) }
        } catch (e: NamingException) {
            null
        }
    }
}

/** JVM system properties. */
class SystemPropertiesConfigurationSource : ConfigurationSource {
    override fun getValue(key: String): String? = System.getProperty(key)

    override fun toString() = "system properties"
}

/** Init parameters of a servlet context. */
class ServletContextConfigurationSource(private val servletContext: ServletContext) : ConfigurationSource {
    override fun getValue(key: String): String? = servletContext.getInitParameter(key)

    override fun toString() = "servlet context"
}
