/*
 * Switches chosen Log4j2 logger categories to DEBUG or TRACE at runtime, lowers appender threshold
 * filters so those events get written, and later puts the original settings back. Setting
 * debugCategories calls updateCategories, which first restores from the backups, then applies
 * levels through setLevel and filters through setAppenderFilter, and finally calls updateLoggers.
 * The two backup maps are filled with putIfAbsent, so they keep the values seen before the first
 * change, and every later restore returns to those. Updates are serialized by @Synchronized, and
 * the volatile debug and trace lists let the getter read the last applied state.
 */
package jetbrains.hub.server.maintenance.logging

import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.dao.dnq.api.settings.LogFileService
import jetbrains.jetpass.spring.LocalScope

import mu.KLogging

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.LoggerConfig
import org.apache.logging.log4j.core.filter.AbstractFilterable
import org.apache.logging.log4j.core.filter.CompositeFilter
import org.apache.logging.log4j.core.filter.ThresholdFilter
import org.springframework.stereotype.Component

@Component("logFileService")
@LocalScope
class Log4j2FileService : LogFileService {

    companion object : KLogging()

    /**
     * Category name mapped to its level before the first change; for a category without its own
     * config, this is the level of the ancestor config it inherited from.
     */
    private val categoriesBackup = ConcurrentHashMap<String, Level>()
    /**
     * Original threshold filters per appender name, wrapped in a CompositeFilter; for a plain
     * ThresholdFilter appender the array holds exactly one element.
     */
    private val appenderFiltersBackup = ConcurrentHashMap<String, CompositeFilter>()

    @Volatile
    private var debug: List<String> = emptyList()

    @Volatile
    private var trace: List<String> = emptyList()

    override var debugCategories: List<String>
        get() = debug.plus(trace.map { "$it:trace" })
        set(value) {
            this.updateCategories(value)
        }

    @Synchronized
    private fun updateCategories(categories: List<String>) {
        val context = getLogContext()
        val config = context.configuration
        // Restoring first makes each call start from the original state, so categories left out of
        // the new list lose their raised level.
        tryRestore(config)
        context.updateLoggers()

        if (categories.isEmpty()) {
            // turn off
            trace = emptyList()
            debug = emptyList()
            logState(config, "Restored logging configuration")

        } else {
            // turn on/change categories
            val debugCategories = categories.filter { !it.endsWith(":trace") }.distinct()
            // For ["a", "b:trace", "b:trace"], minus drops "a", the suffix is cut and distinct
            // removes the duplicate: debug [a], trace [b].
            val traceCategories = categories.minus(debugCategories).map { it.substringBefore(":trace") }.distinct()
            try {
                setLevel(config, debugCategories, Level.DEBUG)
                setLevel(config, traceCategories, Level.TRACE)

                // One threshold serves all appenders, so any trace category forces TRACE for them.
                val level = if (traceCategories.isNotEmpty()) Level.TRACE else Level.DEBUG
                val affectedAppenders = setAppenderFilter(config, level)
                context.updateLoggers()

                // The lists change only after every step succeeds; on an exception the getter
                // keeps reporting the previous selection.
                trace = traceCategories
                debug = debugCategories

                logState(config, "Updated logging configuration", affectedAppenders)
            } catch (ex: Exception) {
                logger.error(ex) { "Failed to update log categories: $categories" }
                // Partial level and filter changes are undone before the exception reaches the
                // caller.
                tryRestore(config)
                throw ex
            }
        }
    }

    private fun logState(configuration: Configuration, title: String, affectedAppenders: List<String> = emptyList()) =
        logger.info {
            buildString {
                append(title).appendln()
                // The root logger config has an empty name, so it is printed as "root".
                configuration.loggers.values.sortedBy { it.name }.map { "${it.name.takeIf { !it.isNullOrBlank() } ?: "root"} ${it.level}" }.appendList(this, "Current categories")

                affectedAppenders.appendList(this, "Affected appenders")
            }
        }

    /**
     * Writes nothing, not even the title, when the list is empty.
     */
    private fun List<String>.appendList(builder: StringBuilder, title: String) {
        if (this.isNotEmpty()) {
            builder.append("$title:").appendln()
            this.forEach { builder.append("\t").append(it).appendln() }
        }
    }

    /**
     * Errors are only logged, so a failed restore does not stop the caller from applying new
     * settings.
     */
    private fun tryRestore(configuration: Configuration) {
        try {
            restoreCategories(configuration)
            restoreAppenders(configuration)
        } catch (ex: Exception) {
            logger.error(ex) { "Failed to restore logging configuration\nCategories: $categoriesBackup\nAppenders: $appenderFiltersBackup" }
        }
    }

    private fun restoreAppenders(configuration: Configuration) {
        // Appenders no longer present in the configuration are skipped.
        appenderFiltersBackup.forEach { name, savedFilter ->
            val appender = (configuration.appenders.get(name) ?: return@forEach) as AbstractFilterable

            val currentFilter = appender.filter
            if (currentFilter == null) {
                // the appender has no filter anymore, so put the saved one back
                appender.addFilter(savedFilter.filtersArray.first())
            } else if (currentFilter is ThresholdFilter) {
                // we changed threshold filter on appender, so we should replace that filter back to saved
                appender.removeFilter(currentFilter)
                appender.addFilter(savedFilter.filtersArray.first())
            } else if (currentFilter is CompositeFilter) {
                // appender has few filters set, we changed minimal ThresholdLevel, so we should replace ThresholdFilters back to saved
                currentFilter.filtersArray
                    .filterIsInstance<ThresholdFilter>()
                    .forEach { currentFilter.removeFilter(it) }
                savedFilter.filtersArray.forEach { currentFilter.addFilter(it) }
            }
        }
    }

    private fun restoreCategories(configuration: Configuration) {
        try {
            categoriesBackup.forEach { category, level ->
                configuration.getLoggerConfig(category).level = level
            }
        } catch (ex: Exception) {
            logger.error(ex) { "Failed to restore log categories: $categoriesBackup" }
        }
    }

    private fun setLevel(configuration: Configuration, categories: List<String>, level: Level) = categories.forEach { category ->
        val currentConfig = configuration.getLoggerConfig(category)
        // getLoggerConfig falls back to the nearest ancestor, so a category without its own entry
        // gets a new config copying that ancestor's level, location flag, appender refs,
        // properties and filter; changing it then leaves the ancestor untouched.
        val config: LoggerConfig = if (category in configuration.loggers) {
            currentConfig
        } else {
            val ctx = getLogContext()
            val config = LoggerConfig.createLogger(true, currentConfig.level, category, currentConfig.isIncludeLocation.toString(), currentConfig.appenderRefs.toTypedArray(), currentConfig.propertyList?.toTypedArray(), ctx.configuration, currentConfig.filter)
            config.parent = currentConfig
            configuration.addLogger(category, config)
            config
        }

        // putIfAbsent keeps the very first original level even when a category is set again in
        // later calls.
        categoriesBackup.putIfAbsent(category, currentConfig.level)
        config.level = level
    }

    private fun setAppenderFilter(configuration: Configuration, level: Level): List<String> {
        val affectedAppenders = ArrayList<String>()
        configuration.appenders.forEach { name, appender ->
            if (appender is AbstractFilterable) {
                val filter = appender.filter
                // Thresholds stricter than the selected level are lowered to it
                if (filter is ThresholdFilter && filter.level < level) {
                    appenderFiltersBackup.putIfAbsent(name, CompositeFilter.createFilters(arrayOf(filter)))
                    appender.removeFilter(filter)
                    appender.addFilter(ThresholdFilter.createFilter(level, filter.onMatch, filter.onMismatch))
                    affectedAppenders.add(name)
                } else if (filter is CompositeFilter) {
                    val thresholdFilters = filter.filtersArray.filterIsInstance<ThresholdFilter>()
                    if (thresholdFilters.isNotEmpty()) {
                        // Only the threshold filters are saved, and only on the first change of
                        // this appender.
                        appenderFiltersBackup.putIfAbsent(name, CompositeFilter.createFilters(thresholdFilters.toTypedArray()))
                        thresholdFilters.forEach {
                            if (it.level < level) {
                                filter.removeFilter(it)
                                filter.addFilter(ThresholdFilter.createFilter(level, it.onMatch, it.onMismatch))
                            }
                        }
                        // The appender is reported whenever it has any threshold filter, even if
                        // none of them was below the selected level.
                        affectedAppenders.add(name)
                    }
                }
            }
        }
        return affectedAppenders
    }


    /**
     * The cast requires the log4j-core implementation to be behind the Log4j2 API.
     */
    private fun getLogContext() = LogManager.getContext(false) as LoggerContext

}
