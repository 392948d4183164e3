/*
 * Listens to Jersey request events and logs at warn level each exception that an exception mapper
 * handled, unless the mapper's class name starts with "jetbrains"; application events are ignored.
 */
package jetbrains.hub.server.listener

import javax.ws.rs.ext.Provider
import mu.KotlinLogging
import org.glassfish.jersey.server.monitoring.ApplicationEvent
import org.glassfish.jersey.server.monitoring.ApplicationEventListener
import org.glassfish.jersey.server.monitoring.RequestEvent
import org.glassfish.jersey.server.monitoring.RequestEventListener

@Provider
class JerseyApplicationEventListener : ApplicationEventListener, RequestEventListener {
    private val logger = KotlinLogging.logger {  }

    override fun onEvent(event: ApplicationEvent) {

    }

    override fun onEvent(event: RequestEvent) {
        when (event.type) {
            RequestEvent.Type.EXCEPTION_MAPPER_FOUND -> {
                // Logs only when both the exception and its mapper are present; the pair is
                // carried through the let chain.
                event.exception
                        ?.let { ex -> event.exceptionMapper
                                ?.let { mapper -> ex to mapper }
                        }?.let { (ex, mapper) ->
                            // exceptions handled by jetbrains mappers are not logged here
                            if (!mapper.javaClass.canonicalName.startsWith("jetbrains")) {
                                logger.warn(ex) { "Mapped exception from a ${mapper.javaClass}" }
                            }
                        }
            }
            else -> {}
        }
    }

    /**
     * Returning itself means this same instance receives every request's events through
     * onEvent(RequestEvent).
     */
    override fun onRequest(requestEvent: RequestEvent?): RequestEventListener = this
}
