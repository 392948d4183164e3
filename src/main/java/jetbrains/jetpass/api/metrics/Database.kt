/*
 * Offers the database figures only through getters, so callers read each value and can't set it
 * through this interface.
 */
package jetbrains.jetpass.api.metrics

/**
 * Figures of the entity database, as reported by DatabaseMetrics.
 */
interface Database {
    fun getLocation(): String
    fun getDataSize(): Long
    fun getTextIndexSize(): Long
    fun getBlobsSize(): Long
    fun getBackgroundThreadsCount(): Int
    fun getPendingJobsCount(): Int
    fun getEntityIterableCacheSize(): Int
    fun getEntityIterableCacheHitRate(): Float
    fun getTransactionsCount(): Long
    fun getTransactionsPerSecond(): Double
}
