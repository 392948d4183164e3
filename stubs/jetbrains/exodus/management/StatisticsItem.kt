// Stand-in for the embedded database's statistics API (not available from a registry): one figure
// read live from its source on every access.
package jetbrains.exodus.management

class StatisticsItem(private val totalOf: () -> Long, private val meanOf: () -> Double) {
    val total: Long get() = totalOf()
    val mean: Double get() = meanOf()
}
