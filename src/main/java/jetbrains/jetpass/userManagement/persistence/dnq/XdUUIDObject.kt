package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.UUID

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

/**
 * Base of the entities that are addressed by a stable id. A new entity gets a random UUID the first
 * time it is wrapped; entities that already have one keep it.
 */
abstract class XdUUIDObject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUUIDObject>()

    init {
        if (entity.getProperty("uuid") == null) {
            entity.setProperty("uuid", UUID.randomUUID().toString())
        }
    }

    val uuid: String by xdRequiredStringProp()
}
