package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A service (application) registered in Hub. The service Hub itself runs as has isRoot set.
 * Its children (resources, permissions, default roles) link back to it through their `service`.
 */
open class XdService(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdNaturalEntityType<XdService>()

    var name by xdRequiredStringProp()
    var homeUrl by xdStringProp()
    var isRoot by xdBooleanProp()

    /**
     * Redirect URIs, one per line.
     */
    var redirectUrisText by xdBlobStringProp()

    var icon by xdLink0_1(XdPersistentFile)

    /**
     * The service that hosts this Hub (set on the root service only).
     */
    var hostService by xdLink0_1(XdService)

    val resources by xdLink0_N(XdResource)
    val permissions by xdLink0_N(XdPermission)
    val defaultRoles by xdLink0_N(XdDefaultRole)
    val serviceRoles by xdLink0_N(XdBaseRole)

    fun getRedirectUriList(): List<String> =
        redirectUrisText?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
