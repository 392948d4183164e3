// Stand-in for the gflogger logging library (not served by any registry): a logger whose entries are
// built with append(..) and written on commit().
package org.gflogger

interface GFLog {
    fun info(): GFLogEntry
}

interface GFLogEntry {
    fun append(value: Char): GFLogEntry
    fun append(value: Int): GFLogEntry
    fun append(value: Long): GFLogEntry
    fun append(value: String?): GFLogEntry
    fun commit()
}

/** An entry that keeps nothing: for disabled levels and before the logging service is set up. */
internal object NoOpLogEntry : GFLogEntry {
    override fun append(value: Char) = this
    override fun append(value: Int) = this
    override fun append(value: Long) = this
    override fun append(value: String?) = this
    override fun commit() {}
}

/** An entry collecting the message text; commit() hands it to the service. */
internal class BufferedLogEntry(
        private val service: LoggerService,
        private val level: LogLevel,
        private val loggerName: String
) : GFLogEntry {
    private val message = StringBuilder()

    override fun append(value: Char) = apply { message.append(value) }
    override fun append(value: Int) = apply { message.append(value) }
    override fun append(value: Long) = apply { message.append(value) }
    override fun append(value: String?) = apply { message.append(value) }

    override fun commit() {
        service.log(level, loggerName, message)
    }
}

/** Looks the service up on each entry, so loggers made before GFLogFactory.init work afterwards. */
internal class ServiceLog(private val name: String) : GFLog {
    override fun info(): GFLogEntry {
        val service = GFLogFactory.service ?: return NoOpLogEntry
        return if (service.isEnabled(LogLevel.INFO)) BufferedLogEntry(service, LogLevel.INFO, name) else NoOpLogEntry
    }
}
