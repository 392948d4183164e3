/*
 * Reports JVM heap figures from a Runtime; used memory is the allocated heap minus its free part.
 */
package jetbrains.jetpass.server.main

import jetbrains.jetpass.api.metrics.Memory

class MemoryMetrics(private val runtime: Runtime) : Memory {
    override fun getAvailable() = runtime.maxMemory()

    override fun getAllocated() = runtime.totalMemory()

    override fun getUsed(): Long = runtime.totalMemory() - runtime.freeMemory()

}
