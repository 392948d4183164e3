// Stand-in for the gflogger logging library (not served by any registry): a file appender that writes
// each line as it is committed and rolls the file by a date pattern, like a daily rolling file
// appender: when the formatted date changes, the file is renamed to fileName + the previous period's
// formatted date and a new file is started.
package org.gflogger.appender

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.gflogger.LogLevel
import org.gflogger.PatternLayout

interface Appender {
    fun append(level: LogLevel, loggerName: String, timeMillis: Long, message: CharSequence)
    fun close()
}

interface AppenderFactory {
    fun createAppender(): Appender
}

class DailyRollingFileAppenderFactory : AppenderFactory {
    var fileName: String? = null
    /** A SimpleDateFormat pattern whose text names the period, e.g. "'.'yyyy-MM-dd" rolls daily. */
    var datePattern: String = "'.'yyyy-MM-dd"
    var layout: PatternLayout? = null

    override fun createAppender(): Appender {
        val layout = layout ?: throw IllegalStateException("No layout set")
        val name = fileName ?: throw IllegalStateException("No file name set")
        return DailyRollingFileAppender(File(name), datePattern, layout)
    }
}

class DailyRollingFileAppender(
        private val file: File,
        datePattern: String,
        private val layout: PatternLayout
) : Appender {
    private val dateFormat = SimpleDateFormat(datePattern).apply { timeZone = TimeZone.getTimeZone(layout.timeZone) }
    private var writer: Writer? = null
    /** The period of the open file: the date pattern applied to the file's time. */
    private var period: String? = null

    @Synchronized
    override fun append(level: LogLevel, loggerName: String, timeMillis: Long, message: CharSequence) {
        val now = dateFormat.format(Date(timeMillis))
        if (writer == null) {
            // A file left from an earlier period is rolled before the first line of this one.
            period = if (file.exists()) dateFormat.format(Date(file.lastModified())) else now
        }
        if (period != now) {
            roll()
            period = now
        }
        val out = writer ?: open()
        out.write(layout.format(message))
        out.flush()
    }

    private fun open(): Writer {
        file.absoluteFile.parentFile?.mkdirs()
        return OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8).also { writer = it }
    }

    private fun roll() {
        close()
        val target = File(file.path + period)
        if (file.exists() && !target.exists()) {
            file.renameTo(target)
        }
    }

    @Synchronized
    override fun close() {
        writer?.close()
        writer = null
    }
}
