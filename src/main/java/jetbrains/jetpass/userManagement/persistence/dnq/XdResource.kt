package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A resource of a service, e.g. the resource of a user group or a project.
 */
class XdResource(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdResource>()

    var key by xdRequiredStringProp()
    var name by xdStringProp()
    var homeUrl by xdStringProp()

    private var serviceLink by xdLink1(XdService, "service")

    /**
     * The service this resource belongs to. Setting it also moves the resource into that service's
     * resources (out of the previous service's).
     */
    var service: XdService
        get() = serviceLink
        set(value) {
            entity.getLink("service")?.let { XdService.wrap(it) }?.resources?.remove(this)
            serviceLink = value
            value.resources.add(this)
        }
}
