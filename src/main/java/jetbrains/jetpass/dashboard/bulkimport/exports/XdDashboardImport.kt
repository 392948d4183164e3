package jetbrains.jetpass.dashboard.bulkimport.exports

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBlobStringProp

/**
 * Marks that the legacy dashboards were imported (a single entity), with the ids of the legacy
 * dashboard services that the import made obsolete (one per line).
 */
class XdDashboardImport(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdDashboardImport>() {
        fun findOrNull(): XdDashboardImport? = all().firstOrNull()
    }

    var obsoleteServiceIds by xdBlobStringProp()
}
