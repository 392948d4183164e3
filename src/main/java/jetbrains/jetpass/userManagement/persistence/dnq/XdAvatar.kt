package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A user's picture.
 */
abstract class XdAvatar(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAvatar>()

    /**
     * The picture's URL for this size in CSS pixels and device pixel ratio, or null when there is
     * none.
     */
    abstract fun getAvatarURL(size: Int?, dpr: Double?): String?
}
