package jetbrains.jetpass.dao.dnq.feature

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

/**
 * The stored state of a feature flag: on or off, for everyone or (when scoped) for the members of
 * the scope groups only.
 */
class XdFeature(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFeature>() {
        fun findByKey(key: String): XdFeature? = query(XdFeature::key eq key).firstOrNull()
    }

    var key by xdRequiredStringProp()
    var enabled by xdBooleanProp()
    var scoped by xdBooleanProp()
    val scopes by xdLink0_N(XdBaseUserGroup)
}
