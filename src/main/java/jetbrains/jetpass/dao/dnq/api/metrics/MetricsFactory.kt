package jetbrains.jetpass.dao.dnq.api.metrics

import jetbrains.jetpass.api.metrics.Database

/**
 * Figures of the live database, implemented by jetbrains.jetpass.server.main.MetricsFactory.
 */
interface MetricsFactory {
    val databaseMetrics: Database
}
