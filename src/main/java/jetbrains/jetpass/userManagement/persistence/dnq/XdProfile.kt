/*
 * Stored profile entity linking at most one e-mail, one jabber contact and one avatar; any of
 * these links may be null.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1

/**
 * A user's profile: contacts and avatar.
 */
class XdProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProfile>()

    var email by xdLink0_1(XdEmail)
    var jabber by xdLink0_1(XdJabber)

    /**
     * The JvmName keeps this getter from clashing with getAvatar below.
     */
    @get:JvmName("getAvatarLink")
    var avatar by xdLink0_1(XdAvatar)

    fun getAvatar(): XdAvatar? = avatar
}
