package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

/**
 * A stored file (e.g. a service icon): its MIME type and content.
 */
class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentFile>()

    var mimeType by xdRequiredStringProp()

    var content by xdBase64BlobProp("data")
}
