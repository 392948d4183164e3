package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/**
 * What Hub knows about a user from one way of logging in. The user lists them in `details`.
 */
abstract class XdUserDetails(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserDetails>()

    var email by xdLink0_1(XdEmail)
    var fullName by xdStringProp()

    /**
     * The user whose details these are.
     */
    val user: XdUser
        get() = XdUser.query(XdUser::details contains this).firstOrNull()
            ?: throw IllegalStateException("User details ${entity.getId()} belong to no user")
}
