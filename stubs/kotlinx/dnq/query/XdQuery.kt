// Stand-in for the embedded database's query API (not available from a registry): queries are
// evaluated in memory over the thread session's view of the entities, anew on every terminal call.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<out T>
}

/** A query whose elements [source] computes on each terminal call. */
internal class XdQueryImpl<T : XdEntity>(
    entityType: () -> XdEntityType<out T>,
    private val source: () -> Sequence<T>
) : XdQuery<T> {
    override val entityType: XdEntityType<out T> by lazy(entityType)

    fun elements(): Sequence<T> = source()
}

/** The targets of one link of [owner]; changing it changes the link. */
class XdMutableQuery<T : XdEntity> internal constructor(
    override val entityType: XdEntityType<T>,
    private val owner: Entity,
    private val linkName: String
) : XdQuery<T> {
    fun add(entity: T) {
        owner.addLink(linkName, entity.entity)
    }

    fun remove(entity: T) {
        owner.deleteLink(linkName, entity.entity)
    }

    fun clear() {
        owner.getLinks(linkName).toList().forEach { owner.deleteLink(linkName, it) }
    }

    internal fun elements(): Sequence<T> = owner.getLinks(linkName).toList().asSequence().map { entityType.wrap(it) }
}

@Suppress("UNCHECKED_CAST")
internal fun <T : XdEntity> XdQuery<T>.elements(): Sequence<T> = when (this) {
    is XdQueryImpl<*> -> (this as XdQueryImpl<T>).elements()
    is XdMutableQuery<*> -> (this as XdMutableQuery<T>).elements()
    else -> throw IllegalArgumentException("Unknown query ${javaClass.name}")
}
