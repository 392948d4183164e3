/*
 * Wraps each JAX-RS request bound to @Transactional in a store session. The request filter
 * discards any session still open on the thread, begins a new one and stores it as a request
 * property. It also registers a Closeable with Jersey's CloseableService that aborts the session
 * if it is still open when that service closes. The response filter reverts the session on error
 * statuses and flushes it otherwise, so request-phase filtering must run first.
 */
package jetbrains.hub.server.filter

import java.io.Closeable
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.rest.common.Transactional
import mu.KLogging
import org.glassfish.jersey.server.CloseableService

@Transactional
@Provider
open class TransactionalFilter(@Context val closeableService: CloseableService): ContainerRequestFilter, ContainerResponseFilter {

    override fun filter(context: ContainerRequestContext) {
        val store = SpringStoreContainer.store
        val threadSession = store.threadSession
        // A session left open on this thread by earlier work is aborted, so this request starts
        // from a fresh session.
        if (threadSession != null && threadSession.isOpened) threadSession.abort()
        val txn = store.beginSession()
        logger.trace { "Begin rest transaction" }
        context.setProperty(SESSION_KEY, txn)
        // The abort happens only if the session is still open when CloseableService closes it,
        // whatever the response filter did.
        closeableService.add(object: Closeable {
            override fun close() {
                if (txn.isOpened) {
                    logger.trace { "Abort rest transaction from fail safe wrapper" }
                    txn.abort()
                }
            }
        } )
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        // Null when the request filter never ran for this request, and then nothing is reverted or
        // flushed.
        val session: TransientStoreSession? = request.getProperty(SESSION_KEY) as TransientStoreSession?
        if (session != null) {
            val statusInfo = response.statusInfo
            // Any status of 400 or more, such as 404 or 500, discards the session's changes.
            if (statusInfo.statusCode >= 400) {
                session.revert()
                logger.trace { "Revert rest transaction" }
            } else {
                try {
                    logger.trace { "Commit rest transaction" }
                    // flush is called again until hasChanges reports nothing left.
                    while (session.hasChanges()) {
                        session.flush()
                    }
                } catch (e: Exception) {
                    logger.warn (e) { "Can't commit rest transaction" }
                    // session may fail on flush
                    throw e
                }
            }
        }
    }

    companion object : KLogging() {
        /**
         * The key is built from the class's canonical name so it does not clash with other request
         * properties.
         */
        private val SESSION_KEY: String = TransactionalFilter::class.java.canonicalName + ".STORE_SESSION"
    }
}
