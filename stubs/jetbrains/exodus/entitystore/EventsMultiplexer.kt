// Stand-in for the embedded database's entity events (not available from a registry): listeners per
// entity type name, called synchronously after a flush has committed its changes.
package jetbrains.exodus.entitystore

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mu.KLogging

/** Raw change listener; [old] entities are read-only snapshots of the state before the flush. */
internal interface EntityChangeListener {
    fun updated(old: Entity, current: Entity)
    fun removed(old: Entity)
}

open class EventsMultiplexer {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<EntityChangeListener>>()

    internal fun addEntityListener(entityType: String, listener: EntityChangeListener) {
        listeners.computeIfAbsent(entityType) { CopyOnWriteArrayList() }.add(listener)
    }

    internal fun removeEntityListener(entityType: String, listener: EntityChangeListener) {
        listeners[entityType]?.remove(listener)
    }

    /**
     * Calls the listeners of each changed entity's type and of the types it extends ([typesOf]
     * gives them, the entity's own type first). A failing listener is logged; the others still run.
     */
    internal fun fire(store: PersistentEntityStoreImpl, changes: List<CommittedChange>, typesOf: (String) -> List<String>) {
        for (change in changes) {
            for (type in typesOf(change.type)) {
                for (listener in listeners[type] ?: continue) {
                    try {
                        when (change.kind) {
                            CommittedChange.Kind.UPDATED -> listener.updated(EntitySnapshot(store, change.id, change.old), store.entity(change.id))
                            CommittedChange.Kind.REMOVED -> listener.removed(EntitySnapshot(store, change.id, change.old))
                        }
                    } catch (e: Exception) {
                        logger.error(e) { "Entity listener failed on ${change.kind} of ${change.type} ${change.id}" }
                    }
                }
            }
        }
    }

    companion object : KLogging()
}
