package jetbrains.jetpass.rest.api.resource

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.dto.ErrorJSON
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Runs [body] in the request's database session (a new one outside a REST request) and turns a
 * failure into an error answer with an [ErrorJSON] body: IllegalArgumentException is 400,
 * SecurityException 403, NoSuchElementException 404, anything else 500. JAX-RS exceptions pass
 * unchanged.
 */
fun <T> daoAction(body: () -> T): T {
    try {
        return legacyTransactional { body() }
    } catch (e: WebApplicationException) {
        throw e
    } catch (e: Exception) {
        val status = when (e) {
            is IllegalArgumentException -> Response.Status.BAD_REQUEST
            is SecurityException -> Response.Status.FORBIDDEN
            is NoSuchElementException -> Response.Status.NOT_FOUND
            else -> Response.Status.INTERNAL_SERVER_ERROR
        }
        if (status == Response.Status.INTERNAL_SERVER_ERROR) {
            logger.error(e) { "REST action failed" }
        } else {
            logger.debug(e) { "REST action refused: ${e.message}" }
        }
        val error = ErrorJSON(
                error_code = status.statusCode,
                error = status.reasonPhrase.lowercase().replace(' ', '_'),
                error_description = e.message,
                error_developer_message = e.javaClass.name)
        throw WebApplicationException(e, Response.status(status).entity(error).build())
    }
}
