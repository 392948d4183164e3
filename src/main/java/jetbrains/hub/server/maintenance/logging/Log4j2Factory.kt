/*
 * Builds shared Log4j2 rolling settings: the log folder, a time-or-size trigger, a file-name
 * pattern and a delete action that ages out old files. A system property switches both the file
 * pattern and the retention from daily files kept 30 days to monthly files kept 365 days.
 */
package jetbrains.hub.server.maintenance.logging

import jetbrains.hub.server.feature.HubInternalConfigurationParameters

import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction
import org.apache.logging.log4j.core.appender.rolling.action.Duration
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified
import org.apache.logging.log4j.core.appender.rolling.action.PathSortByModificationTime
import org.apache.logging.log4j.core.config.Configuration

import webr.framework.controller.BaseApplication

object Log4j2Factory {
    /**
     * Resolved once on first access; uses the configured logs folder, else falls back to
     * "~/.jetpass/logs".
     */
    val LOG_FOLDER = lazy {
        HubInternalConfigurationParameters(
                null, BaseApplication.getServletContext()).logsFolder ?: "${System.getProperty("user.home")}/.jetpass/logs"
    }

    /**
     * This is null when the property is unset, and it is true only for "true" in any case; callers
     * compare with == true, so null counts as off.
     */
    val EXTENDED_LOG_STORAGE_ALLOWED = lazy { System.getProperty("jetbrains.hub.logStorageAllowed")?.toBoolean() }

    /**
     * A roll happens when the date in the file pattern changes or when the file reaches 10 MB,
     * whichever comes first.
     */
    fun triggeringPolicy(): TriggeringPolicy =
            CompositeTriggeringPolicy.createPolicy(
                    TimeBasedTriggeringPolicy.createPolicy(null, null),
                    SizeBasedTriggeringPolicy.createPolicy("10 MB"))

    fun rolloverStrategy(folderPath: String, config: Configuration): RolloverStrategy =
            DefaultRolloverStrategy.createStrategy(null, null, null, null, arrayOf(deleteAction(folderPath, config)), false, config)

    fun deleteAction(folderPath: String, config: Configuration): DeleteAction {
        // The retention period is 365 days when extended storage is on and 30 days otherwise.
        val duration = Duration.parse(if (EXTENDED_LOG_STORAGE_ALLOWED.value == true) "365d" else "30d")
        // Scans only the folder itself (depth 1) without following links and really deletes files
        // whose last modification is older than the duration.
        return DeleteAction.createDeleteAction(
                folderPath,
                false,
                1,
                false,
                PathSortByModificationTime.createSorter(false),
                arrayOf(IfLastModified.createAgeCondition(duration)),
                null,
                config
        )
    }

    /**
     * For "a.log", this gives "a.log.%d{MMM}_%i", which rolls monthly, or "a.log.%d{MM-dd}_%i",
     * which rolls daily; %i numbers the size-triggered rolls within one period.
     */
    fun filePattern(filePath: String): String = if (EXTENDED_LOG_STORAGE_ALLOWED.value == true) "$filePath.%d{MMM}_%i" else "$filePath.%d{MM-dd}_%i"

}
