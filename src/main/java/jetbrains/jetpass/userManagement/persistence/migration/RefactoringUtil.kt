package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList

import mu.KLogging

/**
 * Runs the work of a migration in batches, flushing the session after each batch and logging the
 * count so far with the given format (one "%d").
 */
object RefactoringUtil : KLogging() {
    const val BATCH_SIZE = 100

    /**
     * Calls the step with (skip, take) until it handles fewer than take items; the step returns
     * how many it handled.
     */
    fun doUnit(format: String, step: (skip: Int, take: Int) -> Int) {
        var total = 0
        while (true) {
            val count = step(total, BATCH_SIZE)
            if (count > 0) {
                total += count
                flush(format, total)
            }
            if (count < BATCH_SIZE) {
                break
            }
        }
        if (total == 0) {
            logger.info(format.format(0))
        }
    }

    /**
     * Applies the action to each item the query gives (read once, before the first action).
     */
    fun <T> doUnit(query: () -> Iterable<T>, action: (T) -> Unit, format: String) {
        val items = query().toList()
        var total = 0
        items.chunked(BATCH_SIZE).forEach { batch ->
            batch.forEach(action)
            total += batch.size
            flush(format, total)
        }
        if (total == 0) {
            logger.info(format.format(0))
        }
    }

    private fun flush(format: String, total: Int) {
        DnqUtils.getCurrentTransientSession().flush()
        logger.info(format.format(total))
    }
}

/**
 * RefactoringUtil.doUnit over the entities of a query.
 */
fun <T : XdEntity> doUnit(format: String, query: () -> XdQuery<T>, action: (T) -> Unit) {
    RefactoringUtil.doUnit({ query().toList() }, action, format)
}
