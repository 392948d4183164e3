package jetbrains.jetpass.rest.common

import java.io.Closeable
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider
import org.glassfish.jersey.server.CloseableService

/**
 * Keeps the request context of the REST request being processed on this thread, so that code
 * without access to JAX-RS injection (URL builders) can read its [ContainerRequestContext.getUriInfo].
 */
@Provider
class RequestContainerFilter(@Context val closeableService: CloseableService) : ContainerRequestFilter {

    override fun filter(context: ContainerRequestContext) {
        CURRENT.set(context)
        // Dropped when the request's resources are closed, so pooled threads keep no stale context.
        closeableService.add(Closeable { if (CURRENT.get() === context) CURRENT.remove() })
    }

    companion object {
        private val CURRENT = ThreadLocal<ContainerRequestContext>()

        /**
         * Throws IllegalStateException outside of REST request processing.
         */
        @JvmStatic
        fun getCurrentRequestContext(): ContainerRequestContext =
                CURRENT.get() ?: throw IllegalStateException("No REST request is being processed on this thread")
    }
}
