// Stand-in for the embedded database's entities (not available from a registry): a handle that
// reads and writes through the thread's open transaction of its store (committed data when there
// is none), and a read-only snapshot of a committed state.
package jetbrains.exodus.entitystore

internal class PersistentEntity(val store: PersistentEntityStoreImpl, private val id: PersistentEntityId) : Entity {
    private val readTxn: StoreTransaction? get() = StoreTransaction.current.get()?.takeIf { it.store === store && it.isActive() }

    private val writeTxn: StoreTransaction
        get() = readTxn ?: throw IllegalStateException("Entity $id of ${store.name} can be changed only inside a session")

    override fun getId(): EntityId = id
    override fun getType(): String = store.typeName(id.typeId)
    override fun getProperty(name: String) = store.getProperty(readTxn, id, name)
    override fun setProperty(name: String, value: Comparable<*>) = store.setProperty(writeTxn, id, name, value)
    override fun deleteProperty(name: String) = store.deleteProperty(writeTxn, id, name)
    override fun getBlobString(name: String) = store.getBlob(readTxn, id, name)
    override fun setBlobString(name: String, value: String) {
        store.setBlob(writeTxn, id, name, value)
    }
    override fun deleteBlob(name: String) = store.setBlob(writeTxn, id, name, null)
    override fun getLink(name: String): Entity? = getLinks(name).firstOrNull()
    override fun setLink(name: String, target: Entity?) = store.setLink(writeTxn, id, name, target?.let { idOf(it) })
    override fun getLinks(name: String): Iterable<Entity> = store.getLinks(readTxn, id, name).map { PersistentEntity(store, it) }
    override fun addLink(name: String, target: Entity) = store.addLink(writeTxn, id, name, idOf(target))
    override fun deleteLink(name: String, target: Entity) = store.deleteLink(writeTxn, id, name, idOf(target))
    override fun delete() = store.delete(writeTxn, id)

    /** Whether the entity exists as seen from the current thread. */
    fun exists() = store.exists(readTxn, id)

    /** The committed state of this entity, ignoring the thread's transaction. */
    fun committedSnapshot(): Entity? = store.committedData(id)?.let { EntitySnapshot(store, id, it) }

    private fun idOf(target: Entity): PersistentEntityId {
        require(target is PersistentEntity && target.store === store) { "Entity ${target.getId()} belongs to another store" }
        return target.id
    }

    override fun equals(other: Any?) = other is Entity && other.getId() == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "${getType()}[$id]"
}

/** A committed state of an entity, e.g. the state before a flush that listeners see as "old". */
internal class EntitySnapshot(val store: PersistentEntityStoreImpl, private val id: PersistentEntityId, private val data: EntityData) : Entity {
    override fun getId(): EntityId = id
    override fun getType() = data.type
    override fun getProperty(name: String) = data.props[name]
    override fun getBlobString(name: String) = data.blobs[name]
    override fun getLink(name: String): Entity? = getLinks(name).firstOrNull()
    override fun getLinks(name: String): Iterable<Entity> =
        (data.links[name] ?: emptySet()).map { PersistentEntity(store, it) }.filter { it.exists() }

    /** The same entity as it is now. */
    fun current() = PersistentEntity(store, id)

    override fun setProperty(name: String, value: Comparable<*>) = readOnly()
    override fun deleteProperty(name: String) = readOnly()
    override fun setBlobString(name: String, value: String) = readOnly()
    override fun deleteBlob(name: String) = readOnly()
    override fun setLink(name: String, target: Entity?) = readOnly()
    override fun addLink(name: String, target: Entity) = readOnly()
    override fun deleteLink(name: String, target: Entity) = readOnly()
    override fun delete() = readOnly()

    private fun readOnly(): Nothing = throw UnsupportedOperationException("Entity $id is a read-only snapshot")

    override fun equals(other: Any?) = other is Entity && other.getId() == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "${data.type}[$id] (snapshot)"
}
