package jetbrains.jetpass.dashboard.bulkimport.exports

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp

/**
 * A dashboard: its name, owner and widget layout (JSON text).
 */
class XdDashboard(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdDashboard>()

    var name by xdRequiredStringProp()
    var owner by xdLink0_1(XdBaseUser)
    var data by xdBlobStringProp()

    /** Whether it came from the legacy dashboard import. */
    var imported by xdBooleanProp()
}
