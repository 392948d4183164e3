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

    private var serviceLink by xdLink1(XdService, "service")

    /**
     * The service this default role belongs to. Setting it also moves the
     * default role into that service's defaultRoles (out of the previous service's).
     */
    var service: XdService
        get() = serviceLink
        set(value) {
            entity.getLink("service")?.let { XdService.wrap(it) }?.defaultRoles?.remove(this)
            serviceLink = value
            value.defaultRoles.add(this)
        }
}
