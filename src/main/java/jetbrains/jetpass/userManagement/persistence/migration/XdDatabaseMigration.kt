package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

/**
 * The record of an applied migration.
 */
class XdDatabaseMigration(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdDatabaseMigration>()

    var name by xdRequiredStringProp()
}
