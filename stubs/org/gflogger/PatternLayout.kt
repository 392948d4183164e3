// Stand-in for the gflogger logging library (not served by any registry): formats a log line from a
// pattern: %m message, %n line separator, %p level, %c logger name, %d time (ISO, in the layout's time
// zone), %% a percent sign.
package org.gflogger

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class PatternLayout(val pattern: String, timeZoneId: String) {
    val timeZone: ZoneId = ZoneId.of(timeZoneId)
    private val dateFormat = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(timeZone)

    fun format(level: LogLevel, loggerName: String, timeMillis: Long, message: CharSequence): String {
        val out = StringBuilder()
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            if (c != '%' || i + 1 == pattern.length) {
                out.append(c)
                i++
                continue
            }
            when (val conversion = pattern[i + 1]) {
                'm' -> out.append(message)
                'n' -> out.append(System.lineSeparator())
                'p' -> out.append(level.name)
                'c' -> out.append(loggerName)
                'd' -> out.append(dateFormat.format(Instant.ofEpochMilli(timeMillis)))
                '%' -> out.append('%')
                else -> out.append('%').append(conversion)
            }
            i += 2
        }
        return out.toString()
    }
}
