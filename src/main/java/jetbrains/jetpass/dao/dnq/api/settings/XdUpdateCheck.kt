package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/**
 * The result of the last update check (a single entity): the latest version the update URL
 * reported and when it was read (epoch milliseconds).
 */
class XdUpdateCheck(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUpdateCheck>() {
        fun findOrNull(): XdUpdateCheck? = all().firstOrNull()

        fun getOrCreate(): XdUpdateCheck = findOrNull() ?: new()
    }

    var latestVersion by xdStringProp()
    var checkedAt by xdLongProp()
}
