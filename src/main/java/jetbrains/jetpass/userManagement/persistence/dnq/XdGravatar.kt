package jetbrains.jetpass.userManagement.persistence.dnq

import java.security.MessageDigest

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdStringProp

/**
 * An avatar served by Gravatar for an e-mail address.
 */
class XdGravatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdGravatar>() {
        private const val GRAVATAR_URL = "https://www.gravatar.com/avatar/"

        /**
         * The Gravatar URL of the MD5 of the (trimmed, lower case) e-mail, with the size in pixels
         * when given.
         */
        fun getAvatarUrl(email: String, size: Int?): String {
            val md5 = MessageDigest.getInstance("MD5").digest(email.trim().lowercase().toByteArray())
            val hex = md5.joinToString("") { "%02x".format(it) }
            return GRAVATAR_URL + hex + (size?.let { "?s=$it" } ?: "")
        }
    }

    var email by xdStringProp()

    /**
     * Size times the ratio (2.0 when none is given), as HubUrlDAO does.
     */
    override fun getAvatarURL(size: Int?, dpr: Double?): String? =
        email?.takeIf { it.isNotBlank() }?.let { getAvatarUrl(it, size?.let { s -> (s * (dpr ?: 2.0)).toInt() }) }

    /**
     * This avatar, or null after deleting it (and unlinking it from profiles) when it has no
     * e-mail to show a picture for.
     */
    fun getOrDeleteIfEmpty(): XdGravatar? {
        if (!email.isNullOrBlank()) {
            return this
        }
        XdProfile.query(XdProfile::avatar eq this).toList().forEach { it.avatar = null }
        delete()
        return null
    }
}
