package jetbrains.jetpass.rest.api

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * Projects, addressed by the id of the service that holds them. HubUrlDAO builds icon links here.
 */
@Path("/projects")
class ProjectDAOResource {

    @Path("{id}")
    fun byID(@PathParam("id") id: String) = ProjectDAOEntitySubresource(id)

    class ProjectDAOEntitySubresource(private val id: String) {

        /**
         * The icon stored for the project's service. With default=true a project without one gets
         * the root service's icon; 404 when there is no icon to answer. The picture is answered
         * as stored, so size and dpr do not change it.
         */
        @GET
        @Path("icon")
        fun getIcon(@QueryParam("size") size: Int?,
                    @QueryParam("dpr") dpr: Double?,
                    @QueryParam("default") useDefault: Boolean?): Response = daoAction {
            val service = XdService.query(XdService::uuid eq id).firstOrNull()
            val icon = service?.icon ?: if (useDefault == true) XdRoots.rootService.icon else null
            if (icon == null) {
                Response.status(Response.Status.NOT_FOUND).build()
            } else {
                Response.ok(icon.content, icon.mimeType).build()
            }
        }
    }
}
