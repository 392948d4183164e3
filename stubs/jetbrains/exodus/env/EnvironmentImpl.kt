// Stand-in for the embedded database's environment (not available from a registry): writes the
// committed records to its log and counts them.
package jetbrains.exodus.env

import java.util.concurrent.atomic.AtomicLong
import jetbrains.exodus.log.Log

open class EnvironmentImpl(val log: Log, config: EnvironmentConfig) : Environment {
    override val location: String = log.location.absolutePath
    override val environmentConfig: EnvironmentConfig = config
    override val statistics = EnvironmentStatistics(this)

    internal val openedAt = System.currentTimeMillis()
    private val transactionCount = AtomicLong()

    /** Records committed since the environment was opened. */
    val transactions: Long get() = transactionCount.get()

    /** Writes one committed transaction as one log record. */
    fun commit(record: ByteArray) {
        log.append(record)
        transactionCount.incrementAndGet()
    }

    /** The log has no garbage collector to suspend. */
    override fun suspendGC() {
    }

    override fun resumeGC() {
    }

    override fun close() {
        log.close()
    }
}
