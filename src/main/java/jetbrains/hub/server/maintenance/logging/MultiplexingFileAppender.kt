/*
 * Provides a Log4j2 appender plugin that splits events into separate rolling files per "domain"
 * context value, using "local" when the value is absent. Each domain's RollingFileAppender is
 * built lazily on its first event, in the log folder with "{domain}" replaced. All domains share
 * this appender's layout and filter, and they take their policy, strategy and pattern from
 * Log4j2Factory. An optional enabledProperty gates every event, and stop shuts down and forgets
 * all child appenders.
 */
package jetbrains.hub.server.maintenance.logging

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import org.apache.logging.log4j.core.Filter
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.appender.RollingFileAppender
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration
import org.apache.logging.log4j.core.config.plugins.PluginElement
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.layout.PatternLayout
import org.apache.logging.log4j.util.ReadOnlyStringMap

@Plugin(name = "MultiplexingFileAppender", category = "Core", elementType = "appender")
class MultiplexingFileAppender(
        name: String,
        val file: String,
        private val enabledProperty: String?,
        filter: Filter?,
        layout: PatternLayout,
        val config: Configuration
) : AbstractAppender(name, filter, layout) {
    companion object {
        /**
         * Log4j2 calls this factory with the attributes and elements of the configuration XML.
         */
        @JvmStatic
        @PluginFactory
        fun create(@PluginAttribute("name") name: String,
                   @PluginAttribute("file") file: String,
                   @PluginAttribute("enabledProperty") enabledProperty: String?,
                   @PluginElement("patternLayout") layout: PatternLayout,
                   @PluginElement("filter") filter: Filter?,
                   @PluginConfiguration configuration: Configuration) =
                MultiplexingFileAppender(name, file, enabledProperty, filter, layout, configuration)
    }

    // One rolling file appender per domain, created on first use
    private val appenders: MutableMap<String, RollingFileAppender> = ConcurrentHashMap()

    /**
     * Clearing the map means an event arriving after stop builds a fresh child appender.
     */
    override fun stop() {
        appenders.values.forEach { it.stop() }
        appenders.clear()
    }

    override fun append(event: LogEvent) {
        if (!isEnabled(event.contextData))
            return

        // The "domain" value from thread context data selects the target file.
        val domain = event.contextData.getValue<String>("domain") ?: "local"

        // This lock-free lookup finds the appender on the common path; only a miss builds a new
        // one.
        val appender = appenders[domain] ?: createAppender(domain)

        appender.append(event)
    }

    private fun createAppender(domain: String): RollingFileAppender {
        // For example, the folder "/logs/{domain}" with domain "d1" becomes "/logs/d1", and the
        // delete action scans that same folder.
        val folder = Log4j2Factory.LOG_FOLDER.value.replace("{domain}", domain)
        val filePath = File(folder, file).absolutePath
        val appender = RollingFileAppenderBuilder()
                .withName("$name.@$domain")
                .withFileName(filePath)
                .withFilePattern(Log4j2Factory.filePattern(filePath))
                .withLayout(layout)
                .withFilter(filter)
                .withCreateOnDemand(true)
                .withPolicy(Log4j2Factory.triggeringPolicy())
                .withStrategy(Log4j2Factory.rolloverStrategy(folder, config))
                .build()

        // Of two threads that build one domain's appender at once, the first one kept wins; the
        // other is stopped.
        return appenders.putIfAbsent(domain, appender)?.also { appender.stop() } ?: appender
    }

    /**
     * A system property of that name takes precedence over context data; if neither has a value,
     * the appender is off, and "TRUE" counts as on.
     */
    private fun isEnabled(contextData: ReadOnlyStringMap): Boolean {
        if (enabledProperty == null) return true

        val stringValue = System.getProperty(enabledProperty)
                ?: contextData.getValue<String>(enabledProperty)
        return stringValue?.toBoolean() ?: false
    }

    /**
     * This concrete subclass fixes the builder's self-referencing generic type so that it can be
     * instantiated directly.
     */
    class RollingFileAppenderBuilder : RollingFileAppender.Builder<RollingFileAppenderBuilder>()
}
