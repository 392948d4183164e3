// Stand-in for the gflogger logging library (not served by any registry): formats a log line from a
// pattern with %m (the message) and %n (a line separator); the time zone rolls the files by date.
package org.gflogger

import java.time.ZoneId

class PatternLayout(val pattern: String, timeZoneId: String) {
    val timeZone: ZoneId = ZoneId.of(timeZoneId)

    fun format(message: CharSequence): String =
        pattern.replace("%n", System.lineSeparator()).replace("%m", message.toString())
}
