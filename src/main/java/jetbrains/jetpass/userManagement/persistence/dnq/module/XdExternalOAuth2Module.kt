package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

/**
 * An auth module that logs in through an outside OAuth 2.0 server.
 */
abstract class XdExternalOAuth2Module(entity: Entity) : XdAuthModule(entity) {
    companion object : XdNaturalEntityType<XdExternalOAuth2Module>()

    var clientId by xdStringProp()

    /**
     * Set when the module is registered at the OAuth server with the old return URI.
     */
    var usesOldReturnUri by xdBooleanProp()
}
