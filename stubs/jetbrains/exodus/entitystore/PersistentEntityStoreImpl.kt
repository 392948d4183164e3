// Stand-in for the embedded database's persistent entity store (not available from a registry):
// all entities are kept in memory, loaded by replaying the environment's log, and every committed
// transaction is appended to the log as one record.
package jetbrains.exodus.entitystore

import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.core.execution.JobProcessorAdapter
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.EnvironmentImpl
import mu.KLogging

open class PersistentEntityStoreImpl(final override val environment: Environment, val name: String) : PersistentEntityStore {
    private val env = environment as? EnvironmentImpl
        ?: throw IllegalArgumentException("The entity store needs an environment opened on a log (EnvironmentImpl)")

    override val location: String get() = environment.location
    /**
     * A fresh default config rather than one passed in as in Xodus, whose store constructor takes
     * its config; nothing in this class reads it, so changing its settings has no effect here.
     */
    override val config = PersistentEntityStoreConfig()
    val statistics = PersistentEntityStoreStatistics(this)
    val asyncProcessor: JobProcessor = JobProcessorAdapter("$name async processor")
    val entityIterableCache = EntityIterableCache()

    private val lock = Any()
    private val committed = ConcurrentHashMap<PersistentEntityId, EntityData>()
    private val byType = HashMap<Int, LinkedHashSet<PersistentEntityId>>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val typeNames = ConcurrentHashMap<Int, String>()
    private val nextLocalIds = HashMap<Int, Long>()
    @Volatile
    private var closed = false

    init {
        val records = env.log.readRecords()
        records.forEach { record -> apply(ChangeCodec.decode(record) { typeName(it.typeId) }) }
        logger.info { "Entity store $name loaded ${committed.size} entities from ${records.size} records in $location" }
    }

    override fun close() {
        if (!closed) {
            closed = true
            asyncProcessor.finish()
            environment.close()
        }
    }

    /** Bytes of all committed blob values. */
    internal fun blobsSize(): Long = committed.values.sumOf { data -> data.blobs.values.sumOf { it.toByteArray(Charsets.UTF_8).size.toLong() } }

    // Reads: through [txn] when given, else committed data.

    internal fun typeName(typeId: Int): String = typeNames[typeId] ?: throw IllegalStateException("Unknown entity type id $typeId")

    internal fun entity(id: PersistentEntityId) = PersistentEntity(this, id)

    internal fun committedData(id: PersistentEntityId): EntityData? = committed[id]

    internal fun exists(txn: StoreTransaction?, id: PersistentEntityId): Boolean {
        // With no transaction this stub answers from committed data, whereas Xodus entity reads
        // need a current transaction and fail without one.
        val change = txn?.changes?.get(id) ?: return committed.containsKey(id)
        return !change.deleted && (change.created || committed.containsKey(id))
    }

    internal fun getProperty(txn: StoreTransaction?, id: PersistentEntityId, name: String): Comparable<*>? {
        val change = txn?.changes?.get(id)
        if (change != null) {
            if (change.deleted) return null
            if (change.props.containsKey(name)) return change.props[name]
        }
        return committed[id]?.props?.get(name)
    }

    internal fun getBlob(txn: StoreTransaction?, id: PersistentEntityId, name: String): String? {
        val change = txn?.changes?.get(id)
        if (change != null) {
            if (change.deleted) return null
            if (change.blobs.containsKey(name)) return change.blobs[name]
        }
        return committed[id]?.blobs?.get(name)
    }

    internal fun getLinks(txn: StoreTransaction?, id: PersistentEntityId, name: String): List<PersistentEntityId> {
        val base = committed[id]?.links?.get(name) ?: emptySet()
        val change = txn?.changes?.get(id)
        val targets = when {
            change == null -> base
            change.deleted -> emptySet()
            else -> change.links[name]?.applyTo(base) ?: base
        }
        return targets.filter { exists(txn, it) }
    }

    /** Ids of the entities of exactly this type, in creation order; check [exists] when using them. */
    internal fun entitiesOfType(txn: StoreTransaction?, type: String): List<PersistentEntityId> {
        val typeId = typeIds[type] ?: return emptyList()
        val stored = synchronized(lock) { byType[typeId]?.toList() ?: emptyList() }
        val created = txn?.changes?.values?.filter { it.created && it.id.typeId == typeId }?.map { it.id } ?: emptyList()
        return stored + created
    }

    // Writes: kept in [txn] until commit.

    internal fun newEntity(txn: StoreTransaction, type: String): PersistentEntityId {
        val id = synchronized(lock) {
            val typeId = typeIds.getOrPut(type) { (typeNames.keys.maxOrNull() ?: -1) + 1 }
            typeNames[typeId] = type
            val localId = nextLocalIds[typeId] ?: 0L
            nextLocalIds[typeId] = localId + 1
            PersistentEntityId(typeId, localId)
        }
        txn.changes[id] = EntityChange(id, type, created = true)
        return id
    }

    private fun change(txn: StoreTransaction, id: PersistentEntityId): EntityChange {
        check(exists(txn, id)) { "Entity $id does not exist" }
        return txn.changes.getOrPut(id) { EntityChange(id, typeName(id.typeId), created = false) }
    }

    internal fun setProperty(txn: StoreTransaction, id: PersistentEntityId, name: String, value: Comparable<*>): Boolean {
        ChangeCodec.checkValue(value)
        if (getProperty(txn, id, name) == value) return false
        change(txn, id).props[name] = value
        return true
    }

    internal fun deleteProperty(txn: StoreTransaction, id: PersistentEntityId, name: String): Boolean {
        if (getProperty(txn, id, name) == null) return false
        change(txn, id).props[name] = null
        return true
    }

    internal fun setBlob(txn: StoreTransaction, id: PersistentEntityId, name: String, value: String?): Boolean {
        if (getBlob(txn, id, name) == value) return false
        change(txn, id).blobs[name] = value
        return true
    }

    internal fun setLink(txn: StoreTransaction, id: PersistentEntityId, name: String, target: PersistentEntityId?): Boolean {
        val current = getLinks(txn, id, name)
        if (current == listOfNotNull(target)) return false
        val link = LinkChange().apply { replaced = true; target?.let { added.add(it) } }
        change(txn, id).links[name] = link
        return true
    }

    internal fun addLink(txn: StoreTransaction, id: PersistentEntityId, name: String, target: PersistentEntityId): Boolean {
        if (target in getLinks(txn, id, name)) return false
        val link = change(txn, id).links.getOrPut(name) { LinkChange() }
        link.removed.remove(target)
        link.added.add(target)
        return true
    }

    internal fun deleteLink(txn: StoreTransaction, id: PersistentEntityId, name: String, target: PersistentEntityId): Boolean {
        if (target !in getLinks(txn, id, name)) return false
        val link = change(txn, id).links.getOrPut(name) { LinkChange() }
        link.added.remove(target)
        link.removed.add(target)
        return true
    }

    internal fun delete(txn: StoreTransaction, id: PersistentEntityId): Boolean {
        if (!exists(txn, id)) return false
        val change = change(txn, id)
        if (change.created) txn.changes.remove(id) else change.markDeleted()
        return true
    }

    /**
     * Writes the transaction's changes as one log record, then makes them the committed state.
     * Returns what was committed, with the states from before, for the listeners.
     */
    internal fun commit(txn: StoreTransaction): List<CommittedChange> = synchronized(lock) {
        check(!closed) { "Entity store $name is closed" }
        if (txn.changes.isEmpty()) return emptyList()
        // Unlike Xodus, whose flush fails when another transaction has committed since this one
        // began, this stub checks for no conflict and applies the changes over whatever is
        // committed at this moment.
        val changes = txn.changes.values.toList()
        env.commit(ChangeCodec.encode(changes))
        txn.changes.clear()
        apply(changes)
    }

    private fun apply(changes: List<EntityChange>): List<CommittedChange> = synchronized(lock) {
        val result = mutableListOf<CommittedChange>()
        for (change in changes) {
            val id = change.id
            val old = committed[id]
            if (change.created) {
                typeIds[change.type] = id.typeId
                typeNames[id.typeId] = change.type
                nextLocalIds[id.typeId] = maxOf(nextLocalIds[id.typeId] ?: 0L, id.localId + 1)
            }
            when {
                change.deleted -> if (old != null) {
                    committed.remove(id)
                    byType[id.typeId]?.remove(id)
                    result += CommittedChange(id, change.type, CommittedChange.Kind.REMOVED, old)
                }
                // Deleted by another transaction meanwhile: nothing left to change.
                old == null && !change.created -> {}
                else -> {
                    committed[id] = change.applyTo(old)
                    if (change.created) {
                        byType.getOrPut(id.typeId) { LinkedHashSet() }.add(id)
                    } else {
                        result += CommittedChange(id, change.type, CommittedChange.Kind.UPDATED, old!!)
                    }
                }
            }
        }
        result
    }

    companion object : KLogging()
}

/** One committed change of an existing entity; [old] is the state before it. */
internal class CommittedChange(val id: PersistentEntityId, val type: String, val kind: Kind, val old: EntityData) {
    enum class Kind { UPDATED, REMOVED }
}

/** This store caches no query results, so it reports an empty cache. */
class EntityIterableCache {
    fun count(): Int = 0
    fun hitRate(): Float = 0f
}
