package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * User details that come from an auth module: the user's identifier at that module.
 */
abstract class XdAuthUserDetails(entity: Entity) : XdUserDetails(entity) {
    companion object : XdNaturalEntityType<XdAuthUserDetails>()

    var identifier by xdRequiredStringProp()
    var login by xdStringProp()
    var urlAvatar by xdStringProp()
    var authSetting by xdLink0_1(XdAuthModule)
}
