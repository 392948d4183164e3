package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1

/**
 * A role granted to a holder (a user or a user group), in a project when one is set.
 */
class XdProjectRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdProjectRole>()

    var role by xdLink1(XdBaseRole)
    var holder by xdLink0_1(XdUUIDObject)
    var project by xdLink0_1(XdResource)
}
