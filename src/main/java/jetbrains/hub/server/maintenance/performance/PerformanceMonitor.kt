/*
 * Writes start and finish events for HTTP requests and jobs to a rolling log file, and does so
 * only after init has set the shared ENABLED flag. init has to run first: it picks the folder,
 * builds and installs the logger service and then installs the GC listener. request and job wrap a
 * callback, write one line before it and one in a finally block, so a callback that throws still
 * gets its closing line. When the flag is off, both just run the callback. JobListener writes the
 * same kind of line when a job is passed to it as a handler.
 */
package jetbrains.hub.server.maintenance.performance

import java.io.File
import java.io.IOException
import javax.servlet.ServletException
import javax.servlet.ServletRequest
import javax.servlet.http.HttpServletRequest
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobHandler
import jetbrains.exodus.core.execution.JobProcessorAdapter
import jetbrains.hub.server.RequestRepresentation
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import org.gflogger.GFLog
import org.gflogger.GFLogFactory
import org.gflogger.GFLoggerBuilder
import org.gflogger.LogLevel
import org.gflogger.PatternLayout
import org.gflogger.appender.DailyRollingFileAppenderFactory
import org.gflogger.config.xml.DLoggerServiceFactory

class PerformanceMonitor {
    companion object {
        /**
         * Every call of request, job and JobListener.handle reads this flag, and it stays false
         * until init finds enablePerformanceLogs set.
         */
        var ENABLED = false

        private val log: GFLog = GFLogFactory.getLog(PerformanceMonitor::class.java)

        fun init(config: HubInternalConfigurationParameters) {
            ENABLED = config.enablePerformanceLogs ?: false
            if (ENABLED) {
                // The folder falls back from the performance path to the general logs folder and
                // then to "./logs".
                val performanceLogsPath = config.pathToPerformanceLogs ?: config.logsFolder ?: "./logs"
                val file = File(performanceLogsPath, "./")
                file.mkdirs()

                println("Performance logs folder: ${file.absolutePath}")

                val factory = DLoggerServiceFactory()
                val appenderFactory = DailyRollingFileAppenderFactory().apply {
                    this.fileName = "$performanceLogsPath/gftest.log"
                    // The pattern runs down to the hour, so the file rolls every hour and gets a
                    // dot plus the date and hour as its suffix.
                    this.datePattern = "'.'yyyy-MM-dd-HH"
                    // Each entry is written as the message followed by a newline, with times in
                    // GMT.
                    this.layout = PatternLayout("%m%n", "GMT")
                }

                factory.addAppenderFactory(appenderFactory)
                factory.addGFLoggerBuilder(GFLoggerBuilder().apply {
                    this.logLevel = LogLevel.INFO
                    this.appenderFactory = appenderFactory
                })

                factory.count = 1024
                factory.maxMessageSize = 4096

                // The service is installed globally here, before the GC listener is installed.
                GFLogFactory.init(factory.createService())

                GcMxBeanListener.install()
            }
        }

        @Throws(IOException::class, ServletException::class)
        fun request(theRequest: ServletRequest, fn: () -> Unit) {
            // Non-HTTP requests are never logged, even when logging is enabled.
            if ((theRequest is HttpServletRequest) && ENABLED) {
                val requestInfo = RequestRepresentation.parseRequest(theRequest)
                // The hash code links the 's' and 'f' lines of one request, but two requests may
                // share a hash code.
                val identifier = theRequest.hashCode()

                log('s', identifier, requestInfo.toString())
                try {
                    fn()
                } finally {
                    log('f', identifier, requestInfo.toString())
                }
            } else {
                fn()
            }
        }

        /**
         * Callers can pass times they measured themselves, and a null time falls back to the clock
         * when the line is written; for example, job(7, "x", 1000L, null) writes b, 7, 1000 and
         * then a, 7, the current time.
         */
        fun job(identifier: Int, presentation: String, startTime: Long?, finishTime: Long?, fn: () -> Unit) {
            if (ENABLED) {
                log('b', identifier, presentation, startTime ?: System.currentTimeMillis())
                try {
                    fn()
                } finally {
                    log('a', identifier, presentation, finishTime ?: System.currentTimeMillis())
                }
            } else {
                fn()
            }
        }

        /**
         * The four fields are tab-separated in the order type, identifier, time, presentation, so
         * a request start with hash 42 at time 1000 is written as s, 42, 1000 and the request
         * text.
         */
        private fun log(type: Char, identifier: Int, presentation: String, time: Long = System.currentTimeMillis()) {
            log.info().append(type).append('\t').append(identifier)
                    .append('\t').append(time)
                    .append('\t').append(presentation).commit()
        }
    }

    var processors = emptyList<JobProcessorAdapter>()

    /**
     * The 'b' and 'a' codes match those of job, so start and finish lines from both sources read
     * alike, with the job's hash code as the identifier.
     */
    class JobListener(private val type: Char) : JobHandler() {
        override fun handle(job: Job) {
            if (ENABLED) {
                // A null name is written as "null" instead of failing.
                val presentation = "${job.getName()}: ${job.javaClass.name}"
                log(type, job.hashCode(), presentation, System.currentTimeMillis())
            }
        }

        companion object {
            val START = JobListener('b')
            val FINISH = JobListener('a')
        }
    }
}
