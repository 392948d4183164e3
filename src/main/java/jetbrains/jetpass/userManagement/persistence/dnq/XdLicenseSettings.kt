package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/**
 * The licence of a service and the users holding it.
 */
class XdLicenseSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdLicenseSettings>()

    var service by xdLink1(XdService)
    var licenseName by xdStringProp()
    var licenseKey by xdStringProp()

    /**
     * Groups whose new members get the licence.
     */
    val autoJoinGroups by xdLink0_N(XdBaseUserGroup)
    val users by xdLink0_N(XdBaseUser)
}
