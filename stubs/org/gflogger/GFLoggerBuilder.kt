// Stand-in for the gflogger logging library (not served by any registry): one logger definition: the
// least level it writes and the appender it writes to.
package org.gflogger

import org.gflogger.appender.AppenderFactory

class GFLoggerBuilder {
    var logLevel: LogLevel = LogLevel.INFO
    var appenderFactory: AppenderFactory? = null
}
