package jetbrains.jetpass.oauth2.server

import javax.servlet.http.HttpServletRequest
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * The redirect URIs of the service whose id is the request's `client_id` parameter; null when the
 * request names no client or no such service exists. Must run inside a database session.
 */
fun getRedirectUris(request: HttpServletRequest): List<String>? {
    val clientId = request.getParameter("client_id")?.takeIf { it.isNotBlank() } ?: return null
    return XdService.query(XdService::uuid eq clientId).firstOrNull()?.getRedirectUriList()
}
