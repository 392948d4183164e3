// Stand-in for the embedded database's entity listeners (not available from a registry): called
// synchronously on flush, after the changes are committed.
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityChangeListener
import jetbrains.exodus.entitystore.EventsMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** [updatedSync]'s `old` and [removedSync]'s entity read the values from before the flush. */
interface XdEntityListener<in T : XdEntity> {
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
}

private class ListenerAdapter<T : XdEntity>(
    private val type: XdEntityType<T>,
    private val listener: XdEntityListener<T>
) : EntityChangeListener {
    override fun updated(old: Entity, current: Entity) = listener.updatedSync(type.wrap(old), type.wrap(current))
    override fun removed(old: Entity) = listener.removedSync(type.wrap(old))

    override fun equals(other: Any?) = other is ListenerAdapter<*> && other.type === type && other.listener === listener
    override fun hashCode() = System.identityHashCode(listener)
}

/** Listens to the entities of [type] and of its subtypes. */
fun <T : XdEntity> EventsMultiplexer.addListener(type: XdEntityType<T>, listener: XdEntityListener<T>) =
    addEntityListener(type.entityType, ListenerAdapter(type, listener))

fun <T : XdEntity> EventsMultiplexer.removeListener(type: XdEntityType<T>, listener: XdEntityListener<T>) =
    removeEntityListener(type.entityType, ListenerAdapter(type, listener))
