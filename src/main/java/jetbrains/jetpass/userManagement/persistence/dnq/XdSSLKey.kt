package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

/**
 * A client key with its certificate chain, kept as a PKCS12 key store.
 */
class XdSSLKey(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSSLKey>()

    var name by xdStringProp()
    var password by xdStringProp()

    var keyStore by xdBase64BlobProp("keyStoreData")
}
