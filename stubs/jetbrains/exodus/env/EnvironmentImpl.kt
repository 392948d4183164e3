// Stand-in for the embedded database's environment (not available from a registry): writes the
// committed records to its log and counts them.
package jetbrains.exodus.env

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import jetbrains.exodus.log.Log

open class EnvironmentImpl(val log: Log, config: EnvironmentConfig) : Environment {
    override val location: String = log.location.absolutePath
    override val environmentConfig: EnvironmentConfig = config
    override val statistics = EnvironmentStatistics(this)

    internal val openedAt = System.currentTimeMillis()
    private val transactionCount = AtomicLong()
    private val gcSuspensions = AtomicInteger()

    /** Records committed since the environment was opened. */
    val transactions: Long get() = transactionCount.get()

    /** Writes one committed transaction as one log record. */
    fun commit(record: ByteArray) {
        log.append(record)
        transactionCount.incrementAndGet()
    }

    override fun suspendGC() {
        gcSuspensions.incrementAndGet()
    }

    override fun resumeGC() {
        gcSuspensions.updateAndGet { if (it > 0) it - 1 else 0 }
    }

    override fun close() {
        log.close()
    }
}
