/*
 * Handles GET requests to /verifyContact/{code}: as root and inside a transaction, it passes the
 * code to XdContact.verify and builds a redirect target. A non-null result sends the browser to
 * the owning user's profile page. A null result sends it to the frontend error page, with an
 * error_description query parameter.
 */
package jetbrains.hub.server.verify

import java.net.URI
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact

@Path("/verifyContact")
class VerifyContactResource {
    private val hubPrincipalManager by bean<HubPrincipalManager>()
    private val daoContainer by bean<JetPassDAOContainer>()
    private val urlDAO by bean<UrlDAO>()
    private val urlProvider by bean<FrontendURLProvider>()

    @Path("/{code}")
    @GET()
    fun getCode(@PathParam("code") code: String): Response {
        // The URI is computed inside runAsRoot and the transaction, so the lookup and the wrapping
        // of the user entity run with root rights within one transaction.
        val uri: URI = hubPrincipalManager.runAsRoot {
            legacyTransactional {
                val verifiedContact = XdContact.verify(code)
                if (verifiedContact != null) {
                    // The cast requires the contact's user to be an XdBaseUser; wrapping it
                    // through the DAO gives the form that getUserProfileUrl takes.
                    val user = daoContainer.jetPassUserDAO.wrapEntity(verifiedContact.user as XdBaseUser)
                    URI.create(urlDAO.getUserProfileUrl(user))
                } else {
                    UriBuilder.fromUri(urlProvider.errorUrl)
                            .queryParam("error_description", "Contact to verify wasn't found")
                            .build()
                }
            }
        }
        // Both outcomes end in an HTTP 307 temporary redirect to the computed URI.
        return Response.temporaryRedirect(uri).build()
    }

}
