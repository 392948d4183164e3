// Stand-in for the embedded database's background job API (not available from a registry): the
// store's background processor is one idle thread; nothing is queued on it here.
package jetbrains.exodus.core.execution

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

abstract class Job {
    open fun getName(): String? = javaClass.simpleName
}

abstract class JobHandler {
    abstract fun handle(job: Job)
}

interface JobProcessor {
    /** Live threads running the jobs. */
    val threadCount: Int

    /** Jobs queued and not yet started. */
    fun pendingJobs(): Int

    /** Runs the jobs already queued, then stops the thread. */
    fun finish()
}

/** A [JobProcessor] with one thread. */
open class JobProcessorAdapter(name: String) : JobProcessor {
    private val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }.apply { prestartCoreThread() }

    override val threadCount: Int get() = executor.poolSize

    override fun pendingJobs(): Int = executor.queue.size

    override fun finish() {
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
    }
}
