package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.hub2hub.dnq.Info

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A user account.
 */
abstract class XdBaseUser(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdBaseUser>() {
        /**
         * The user with this id (uuid), or null.
         */
        fun resolve(id: String): XdBaseUser? = query(XdBaseUser::uuid eq id).firstOrNull()
    }

    var login by xdRequiredStringProp()

    /**
     * The full name.
     */
    var name by xdStringProp()

    var banned by xdBooleanProp(Info.BANNED)

    @get:JvmName("getProfileLink")
    var profile by xdLink0_1(XdProfile)

    /**
     * The groups that list this user among their direct members.
     */
    val groups: XdQuery<XdBaseUserGroup>
        get() = XdBaseUserGroup.query(XdBaseUserGroup::users contains this)

    fun getProfile(): XdProfile? = profile
}
