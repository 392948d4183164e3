// Stand-in for the gflogger logging library (not served by any registry): the service behind all
// loggers: sends each committed message, cut to the maximum message size, to the appender of every
// logger definition whose level admits it.
package org.gflogger

import org.gflogger.appender.Appender

class LoggerService(
        private val loggers: List<Pair<LogLevel, Appender>>,
        private val maxMessageSize: Int
) {
    fun isEnabled(level: LogLevel) = loggers.any { (least, _) -> level >= least }

    fun log(level: LogLevel, loggerName: String, message: CharSequence) {
        val text = if (message.length > maxMessageSize) message.subSequence(0, maxMessageSize) else message
        val time = System.currentTimeMillis()
        loggers.forEach { (least, appender) ->
            if (level >= least) {
                appender.append(level, loggerName, time, text)
            }
        }
    }

    fun stop() {
        loggers.map { it.second }.distinct().forEach { it.close() }
    }
}
