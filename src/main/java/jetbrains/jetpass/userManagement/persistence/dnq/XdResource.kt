package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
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

    /** The service this resource belongs to, among whose resources it stands. */
    var service by xdServiceLink { it.resources }
}
