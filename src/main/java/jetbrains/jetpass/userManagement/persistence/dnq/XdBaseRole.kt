/*
 * Stored role entity with a uuid; it is open, so XdDefaultRole can extend it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A role: a named set of permissions.
 */
open class XdBaseRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdBaseRole>()

    var name by xdRequiredStringProp()
    /**
     * A val: permissions are added and removed through this query, not assigned.
     */
    val permissions by xdLink0_N(XdPermission)
}
