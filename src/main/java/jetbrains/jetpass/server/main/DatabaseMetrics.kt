/*
 * Exposes live figures about the Xodus entity store and its environment through the Database
 * metrics interface. Every getter reads on each call and nothing is cached. Disk usage and
 * transaction figures come from the environment's statistics. Location, blob disk usage,
 * background thread and job counts, and the entity iterable cache figures come from the entity
 * store.
 */
package jetbrains.jetpass.server.main

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentEntityStoreStatistics
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.EnvironmentStatistics
import jetbrains.jetpass.api.metrics.Database

class DatabaseMetrics(
    private val database: PersistentEntityStoreImpl,
    private val persistentDatabaseEnvironment: Environment
) : Database {
    override fun getLocation() = database.location

    override fun getDataSize() = persistentDatabaseEnvironment.statistics.getStatisticsItem(EnvironmentStatistics.Type.DISK_USAGE).total

    /**
     * Constant -1; no store statistic is read for it.
     */
    override fun getTextIndexSize() = -1L

    override fun getBlobsSize() = database.statistics.getStatisticsItem(PersistentEntityStoreStatistics.Type.BLOBS_DISK_USAGE).total

    override fun getBackgroundThreadsCount() = database.asyncProcessor.threadCount

    override fun getPendingJobsCount() = database.asyncProcessor.pendingJobs()

    override fun getEntityIterableCacheSize() = database.entityIterableCache.count()

    override fun getEntityIterableCacheHitRate() = database.entityIterableCache.hitRate()

    override fun getTransactionsCount() = persistentDatabaseEnvironment.statistics.getStatisticsItem(EnvironmentStatistics.Type.TRANSACTIONS).total

    /**
     * Mean of the same transactions statistic whose total getTransactionsCount returns.
     */
    override fun getTransactionsPerSecond() = persistentDatabaseEnvironment.statistics.getStatisticsItem(EnvironmentStatistics.Type.TRANSACTIONS).mean
}
