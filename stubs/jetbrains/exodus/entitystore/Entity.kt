// Stand-in for the embedded database's entity store API (not available from a registry): entities,
// their ids and the store interfaces.
package jetbrains.exodus.entitystore

import jetbrains.exodus.env.Environment

interface EntityId {
    val typeId: Int
    val localId: Long
}

/**
 * An entity of the store. Properties hold String, Boolean, Int, Long or Double values; blobs hold
 * strings; links are named, ordered sets of other entities.
 */
interface Entity {
    fun getId(): EntityId
    fun getType(): String
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>): Boolean
    fun deleteProperty(name: String): Boolean
    fun getBlobString(name: String): String?
    fun setBlobString(name: String, value: String)
    fun deleteBlob(name: String): Boolean
    fun getLink(name: String): Entity?
    fun setLink(name: String, target: Entity?): Boolean
    fun getLinks(name: String): Iterable<Entity>
    fun addLink(name: String, target: Entity): Boolean
    fun deleteLink(name: String, target: Entity): Boolean
    fun delete(): Boolean
}

interface EntityStore

interface PersistentEntityStore : EntityStore {
    val environment: Environment
    val location: String
    val config: PersistentEntityStoreConfig
    fun close()
}

class PersistentEntityStoreConfig {
    /** Blobs are always kept in place in this store; the limit is only recorded. */
    var maxInPlaceBlobSize: Int = 10000
}

/** Shown as "typeId-localId". */
data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}
