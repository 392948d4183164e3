package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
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

    /** The service this permission belongs to, among whose permissions it stands. */
    var service by xdServiceLink { it.permissions }
}
