/*
 * Spring component that hands out metrics views. It builds one DatabaseMetrics per factory from
 * the injected entity store and environment. It shares a single MemoryMetrics across all instances
 * through the companion object.
 */
package jetbrains.jetpass.server.main

import javax.inject.Inject
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.Environment
import jetbrains.jetpass.api.metrics.Memory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component("metricsFactory")
@Scope("local")
open class MetricsFactory @Inject constructor(database: PersistentEntityStoreImpl, persistentDatabaseEnvironment: Environment) : jetbrains.jetpass.dao.dnq.api.metrics.MetricsFactory {
    companion object {
        private val MEMORY_METRICS = MemoryMetrics(Runtime.getRuntime())
    }

    override val databaseMetrics = DatabaseMetrics(database, persistentDatabaseEnvironment)

    open fun getMemoryMetrics(): Memory = MEMORY_METRICS
}
