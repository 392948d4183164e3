// Stand-in for the embedded database's background job API (not available from a registry): jobs run
// one at a time on a single background thread.
package jetbrains.exodus.core.execution

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import mu.KLogging

abstract class Job {
    open fun getName(): String? = javaClass.simpleName

    abstract fun execute()
}

abstract class JobHandler {
    abstract fun handle(job: Job)
}

interface JobProcessor {
    /** Live threads running the jobs. */
    val threadCount: Int

    /** Jobs queued and not yet started. */
    fun pendingJobs(): Int

    fun queue(job: Job): Boolean

    /** Runs the jobs already queued, then stops the thread. */
    fun finish()
}

/** A [JobProcessor] with one thread; the handlers are told when each job starts and finishes. */
open class JobProcessorAdapter(name: String) : JobProcessor {
    private val startingHandlers = CopyOnWriteArrayList<JobHandler>()
    private val finishedHandlers = CopyOnWriteArrayList<JobHandler>()
    private val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }.apply { prestartCoreThread() }

    override val threadCount: Int get() = executor.poolSize

    override fun pendingJobs(): Int = executor.queue.size

    fun addJobStartingHandler(handler: JobHandler) {
        startingHandlers.add(handler)
    }

    fun addJobFinishedHandler(handler: JobHandler) {
        finishedHandlers.add(handler)
    }

    override fun queue(job: Job): Boolean {
        if (executor.isShutdown) return false
        executor.execute {
            startingHandlers.forEach { it.handle(job) }
            try {
                job.execute()
            } catch (e: Exception) {
                logger.error(e) { "Job ${job.getName()} failed" }
            } finally {
                finishedHandlers.forEach { it.handle(job) }
            }
        }
        return true
    }

    override fun finish() {
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
    }

    companion object : KLogging()
}
