package jetbrains.jetpass.api.metrics

/**
 * JVM heap figures in bytes, as reported by MemoryMetrics.
 */
interface Memory {
    fun getAvailable(): Long
    fun getAllocated(): Long
    fun getUsed(): Long
}
