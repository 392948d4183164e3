/*
 * Stored user group: members come through a many-link to users, and transitiveUsers, open for
 * subclasses, returns just that link here.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A group of users.
 */
abstract class XdBaseUserGroup(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdBaseUserGroup>()

    var name by xdRequiredStringProp()

    /**
     * Direct members.
     */
    val users by xdLink0_N(XdBaseUser)

    /**
     * Required link: JetPassStore.init creates the resource together with the group, keyed by the
     * group's uuid.
     */
    var resource by xdLink1(XdResource)

    /**
     * Everyone who is in the group.
     */
    open val transitiveUsers: XdQuery<XdBaseUser>
        get() = users
}
