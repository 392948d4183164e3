package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

/**
 * A name under which a user commits to version control; a user lists them in vcsUserNames.
 */
class XdVCSUserName(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVCSUserName>()

    var name by xdRequiredStringProp()
}
