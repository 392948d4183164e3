package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A permission defined by a service. Roles hold permissions.
 */
class XdPermission(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdPermission>() {
        fun new(key: String): XdPermission = new { this.key = key }
    }

    var key by xdRequiredStringProp()
    var name by xdStringProp()
    var description by xdStringProp()
    var entityType by xdStringProp()
    var operationType by xdStringProp()
    var global by xdBooleanProp()

    private var serviceLink by xdLink1(XdService, "service")

    /**
     * The service this permission belongs to. Setting it also moves the
     * permission into that service's permissions (out of the previous service's).
     */
    var service: XdService
        get() = serviceLink
        set(value) {
            entity.getLink("service")?.let { XdService.wrap(it) }?.permissions?.remove(this)
            serviceLink = value
            value.permissions.add(this)
        }
}
