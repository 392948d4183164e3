package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1

/**
 * Mail settings; `key` is the client key used on SSL connections to the mail server.
 */
class XdSMTPSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSMTPSettings>() {
        fun getInstance(): XdSMTPSettings = XdRoots.smtpSettings
    }

    var key by xdLink0_1(XdSSLKey)
}
