// Stand-in for the embedded database's environment statistics (not available from a registry).
package jetbrains.exodus.env

import jetbrains.exodus.management.StatisticsItem

class EnvironmentStatistics internal constructor(private val environment: EnvironmentImpl) {
    /**
     * Two types only; Xodus also defines others, such as BYTES_WRITTEN.
     */
    enum class Type { DISK_USAGE, TRANSACTIONS }

    fun getStatisticsItem(type: Type): StatisticsItem = when (type) {
        Type.DISK_USAGE -> StatisticsItem({ environment.log.fileLength }, { environment.log.fileLength.toDouble() })
        Type.TRANSACTIONS -> StatisticsItem({ environment.transactions }, {
            val seconds = (System.currentTimeMillis() - environment.openedAt) / 1000.0
            if (seconds > 0) environment.transactions / seconds else 0.0
        })
    }
}
