package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.Base64

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdStringProp

/**
 * A client key with its certificate chain, kept as a PKCS12 key store.
 */
class XdSSLKey(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSSLKey>()

    var name by xdStringProp()
    var password by xdStringProp()

    // The key store bytes, base64 encoded.
    private var keyStoreData by xdBlobStringProp()

    var keyStore: ByteArray
        get() = keyStoreData?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)
        set(value) {
            keyStoreData = Base64.getEncoder().encodeToString(value)
        }
}
