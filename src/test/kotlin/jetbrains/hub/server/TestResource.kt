package jetbrains.hub.server

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.dto.ContactJSON
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

/**
 * A REST resource of the tests only, found by the application's package scan: it changes data and
 * answers with a chosen status, and echoes JSON and CSV bodies.
 */
@Path("/test")
class TestResource {
    @POST
    @Path("/users/{login}")
    fun createUser(@PathParam("login") login: String, @QueryParam("status") status: Int): Response {
        legacyTransactional { XdUser.new { this.login = login } }
        return Response.status(status).build()
    }

    @POST
    @OAuth
    @Path("/contacts")
    @Consumes("application/json")
    @Produces("application/json")
    fun contacts(contacts: List<ContactJSON>) = contacts

    @GET
    @Path("/table")
    @Produces("text/csv")
    fun table() = listOf(listOf("a", null, "c"), listOf("d"))

    @GET
    @Path("/error")
    @Produces("text/csv", "application/json")
    fun error() = ErrorJSON(404, "not_found", "", null)
}
