package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/**
 * A role that a service brings with it, identified within the service by its key.
 */
class XdDefaultRole(entity: Entity) : XdBaseRole(entity) {
    companion object : XdNaturalEntityType<XdDefaultRole>()

    var key by xdRequiredStringProp()

    /** The service this default role belongs to. */
    var service by xdLink1(XdService)
}
