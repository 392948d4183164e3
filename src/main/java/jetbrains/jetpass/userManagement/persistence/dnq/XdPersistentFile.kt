package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.Base64

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * A stored file (e.g. a service icon): its MIME type and content.
 */
class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentFile>()

    var mimeType by xdRequiredStringProp()

    // The content, base64 encoded.
    private var data by xdBlobStringProp()

    var content: ByteArray
        get() = data?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)
        set(value) {
            data = Base64.getEncoder().encodeToString(value)
        }

    fun toDataURI(): String = "data:$mimeType;base64,${data ?: ""}"
}
