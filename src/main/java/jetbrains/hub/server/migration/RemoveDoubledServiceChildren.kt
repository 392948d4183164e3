/*
 * Removes duplicate resources, permissions and default roles, where a duplicate is another entity
 * of the same type under the same service with the same key. Each pass is an anonymous
 * DuplicateFinder that supplies the grouping key and a check that the owning service's collection
 * still lists the entity. find() walks all entities once; on each clash it deletes whichever
 * entities the service no longer lists, and if both are listed, it deletes the one seen earlier.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.iterator

import mu.KLogging

class RemoveDoubledServiceChildren(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    companion object: KLogging()

    override fun apply() {

        object : DuplicateFinder<XdResource>(XdResource) {
            /**
             * Keys are scoped by service uuid, so two resources with the key read under different
             * services give different strings and are not treated as duplicates.
             */
            override fun getKey(entity: XdResource) = entity.service.uuid + "/" + entity.key
            override fun contains(entity: XdResource) = entity.service.resources.contains(entity)
        }.find()

        object : DuplicateFinder<XdPermission>(XdPermission) {
            override fun getKey(entity: XdPermission) = entity.service.uuid + "/" + entity.key
            override fun contains(entity: XdPermission) = entity.service.permissions.contains(entity)
        }.find()

        object : DuplicateFinder<XdDefaultRole>(XdDefaultRole) {
            override fun getKey(entity: XdDefaultRole) = entity.service.uuid + "/" + entity.key
            override fun contains(entity: XdDefaultRole) = entity.service.defaultRoles.contains(entity)
        }.find()

    }

    /**
     * For each key, the map holds the entity that is left of those seen so far. Each later entity
     * with that key is checked together with it.
     */
    abstract class DuplicateFinder<XD : XdUUIDObject>(
        entityType: XdEntityType<out XD>
    ) {

        /**
         * The constructor accepts an out-projected type so that a subtype's companion can be
         * passed in; the cast restores the plain XD type for the rest of the class.
         */
        @Suppress("UNCHECKED_CAST")
        val entityType: XdEntityType<XD> = entityType as XdEntityType<XD>

        fun find() {
            val duplicateMap = mutableMapOf<String, XD>()
            for (entity in entityType.all()) {

                val key: String = getKey(entity)
                val duplicate = duplicateMap[key]
                if (duplicate == null) {
                    duplicateMap[key] = entity
                } else {
                    print("Found ${entityType.entityType} Duplicate", entity)
                    print("Found ${entityType.entityType} Duplicate", duplicate)
                    // Both entities are validated before deciding, and validation deletes an
                    // unlisted entity, so after these two calls none, one or both may already be
                    // gone.
                    val isRealLink = validate(entity)
                    val dupLinkIsReal = validate(duplicate)
                    if (dupLinkIsReal && isRealLink) {
                        // The survivor follows the iteration order of all(): for A then B, both
                        // listed, A (held in the map) is deleted and B takes its place.
                        print("Found ${entityType.entityType} equal duplicate. Removing by random.", duplicate)
                        duplicate.delete()
                    }
                    // The map keeps the one that is left, so a third match is never checked
                    // against a deleted one.
                    if (isRealLink) duplicateMap[key] = entity else if (!dupLinkIsReal) duplicateMap.remove(key)
                }
            }
        }

        // Keeps the entity if its parent still lists it, otherwise deletes it
        private fun validate(entity: XD): Boolean =
            if (contains(entity)) {
                print("Has broken back ref -- leaving", entity)
                true
            } else {
                print("New entity -- deleting", entity)
                entity.delete()
                false
            }

        private fun print(prefix: String, resource: XD) {
            logger.warn("$prefix key/id: ${getKey(resource)}/${resource.uuid}")
        }

        abstract fun getKey(entity: XD): String
        abstract fun contains(entity: XD): Boolean
    }
}
