// Stand-in for the embedded database's entity store statistics (not available from a registry).
package jetbrains.exodus.entitystore

import jetbrains.exodus.management.StatisticsItem

class PersistentEntityStoreStatistics internal constructor(private val store: PersistentEntityStoreImpl) {
    enum class Type { BLOBS_DISK_USAGE }

    fun getStatisticsItem(type: Type): StatisticsItem = when (type) {
        Type.BLOBS_DISK_USAGE -> StatisticsItem({ store.blobsSize() }, { store.blobsSize().toDouble() })
    }
}
