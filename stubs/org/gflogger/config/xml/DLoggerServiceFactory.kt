// Stand-in for the gflogger logging library (not served by any registry): collects appender factories
// and logger definitions and creates the logging service from them.
package org.gflogger.config.xml

import org.gflogger.GFLoggerBuilder
import org.gflogger.LoggerService
import org.gflogger.appender.AppenderFactory

class DLoggerServiceFactory {
    private val appenderFactories = mutableListOf<AppenderFactory>()
    private val loggerBuilders = mutableListOf<GFLoggerBuilder>()

    /**
     * Entries the original keeps in its ring buffer. This stand-in writes each entry as it is
     * committed, so it keeps no buffer and the number is only recorded.
     */
    var count: Int = 1024
    /** Longest message in characters; longer ones are cut. */
    var maxMessageSize: Int = 4096

    fun addAppenderFactory(factory: AppenderFactory) {
        appenderFactories.add(factory)
    }

    fun addGFLoggerBuilder(builder: GFLoggerBuilder) {
        loggerBuilders.add(builder)
    }

    /** One appender per appender factory, shared by the loggers that name that factory. */
    fun createService(): LoggerService {
        val appenders = appenderFactories.associateWith { it.createAppender() }
        val loggers = loggerBuilders.map { builder ->
            val factory = builder.appenderFactory ?: throw IllegalStateException("Logger without appender factory")
            builder.logLevel to (appenders[factory] ?: factory.createAppender())
        }
        return LoggerService(loggers, maxMessageSize)
    }
}
