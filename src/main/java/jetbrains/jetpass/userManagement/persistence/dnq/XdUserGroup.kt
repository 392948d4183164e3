package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdBooleanProp

class XdUserGroup(entity: Entity) : XdBaseUserGroup(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>()

    /**
     * Set on the root group ("All Users"), which holds every user.
     */
    var isAllUsers by xdBooleanProp()

    override val transitiveUsers: XdQuery<XdBaseUser>
        get() = if (isAllUsers) XdBaseUser.all() else users
}
