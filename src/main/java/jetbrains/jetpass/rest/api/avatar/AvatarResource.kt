package jetbrains.jetpass.rest.api.avatar

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response
import jetbrains.hub.server.HubUrlDAO
import jetbrains.jetpass.spring.bean

/**
 * User avatars. HubUrlDAO builds links to both methods.
 */
@Path("/avatar")
class AvatarResource {
    private val urlDAO by bean<HubUrlDAO>()

    /**
     * A generated SVG: the first letter of [username] on a colour picked from the name. [size] is
     * its width and height in CSS pixels; [dpr] is accepted like for other avatars but a vector
     * image needs no pixel ratio.
     */
    @GET
    @Path("default")
    fun getDefaultAvatar(@QueryParam("username") username: String?,
                         @QueryParam("size") size: Int?,
                         @QueryParam("dpr") dpr: Double?): Response {
        val name = username?.trim() ?: ""
        val side = (size ?: DEFAULT_SIZE).coerceIn(1, MAX_SIZE)
        val initial = if (name.isEmpty()) "" else String(Character.toChars(name.codePointAt(0))).uppercase()
        val color = COLORS[Math.floorMod(name.hashCode(), COLORS.size)]
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="$side" height="$side" viewBox="0 0 100 100">""" +
                """<rect width="100" height="100" fill="$color"/>""" +
                """<text x="50" y="50" dy="0.35em" text-anchor="middle" font-family="sans-serif" font-size="50" fill="#ffffff">${initial.escapeXml()}</text>""" +
                "</svg>"
        return Response.ok(svg, "image/svg+xml").build()
    }

    /**
     * Redirects to the user's avatar: the stored one, else the default avatar with the user's
     * initial; the default avatar without an initial when the id names no user.
     */
    @GET
    @Path("{id}")
    fun getUserAvatar(@PathParam("id") id: String,
                      @QueryParam("size") size: Int?,
                      @QueryParam("dpr") dpr: Double?): Response {
        val uri = urlDAO.getInfo(id, size, dpr)?.uri ?: urlDAO.getDefaultAvatar("", size, dpr)
        return Response.temporaryRedirect(uri).build()
    }

    private fun String.escapeXml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        private const val DEFAULT_SIZE = 48
        private const val MAX_SIZE = 1024
        private val COLORS = listOf("#1e88e5", "#43a047", "#e53935", "#8e24aa", "#fb8c00", "#00897b", "#6d4c41", "#546e7a")
    }
}
