// Stand-in for the gflogger logging library (not served by any registry): hands out loggers; until
// init(service) is called, logging does nothing.
package org.gflogger

object GFLogFactory {
    @Volatile
    internal var service: LoggerService? = null
        private set

    @JvmStatic
    fun getLog(type: Class<*>): GFLog = ServiceLog(type.name)

    /** Sets the service all loggers write to; a service set before is stopped. */
    @JvmStatic
    fun init(loggerService: LoggerService) {
        val old = service
        service = loggerService
        if (old != null && old !== loggerService) {
            old.stop()
        }
    }
}
