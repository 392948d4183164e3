package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * A way to log in (OpenID, Google, GitHub, ...).
 */
abstract class XdAuthModule(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdAuthModule>()

    var name by xdRequiredStringProp()
    var disabled by xdBooleanProp()
}
