// Stand-in for the gflogger logging library (not served by any registry): log levels, least severe first.
package org.gflogger

enum class LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
