package jetbrains.jetpass.service.api

import java.util.Base64

import jetbrains.jetpass.api.authority.AuthorityHolder

/**
 * The hub's own service as the application describes it; as an authority it is the root service
 * entity, whose id [idSource] reads (the entity exists once JetPassMainApp.init has run).
 * Front-end pages of a user or group are found by putting the id in place of ":id" in the patterns.
 */
class JetPassService(
    val name: String,
    val userUriPattern: String,
    val groupUriPattern: String,
    /**
     * The service icon as a data: URI.
     */
    val iconUrl: String,
    private val idSource: () -> String
) : AuthorityHolder {
    @Volatile
    private var id: String? = null

    override fun getId(): String = id ?: idSource().also { id = it }

    override fun toString() = "service $name"

    companion object {
        /**
         * No artwork ships with the server, so the icon is a blank placeholder image.
         */
        val BLANK_ICON_URL = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\" viewBox=\"0 0 64 64\"/>".toByteArray())
    }
}
