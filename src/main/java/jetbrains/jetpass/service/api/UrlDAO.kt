package jetbrains.jetpass.service.api

import java.net.URI

import jetbrains.jetpass.api.authority.User

/**
 * URLs of the hub's pages and pictures.
 */
interface UrlDAO {
    /**
     * The front-end profile page of the user; of the current user ("me") when user is null.
     */
    fun getUserProfileUrl(user: User?): String

    /**
     * A user's avatar: its URI and the id of the stored avatar entity, or DEFAULT_AVATAR_ENTITY_ID
     * when the user has none and the default avatar is used.
     */
    class AvatarInfo(val uri: URI, val entityId: String)

    companion object {
        const val DEFAULT_AVATAR_ENTITY_ID = "default"
    }
}
