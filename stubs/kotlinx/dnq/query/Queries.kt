// Stand-in for the embedded database's query functions (not available from a registry): conditions
// built from Kotlin properties call the property getter on the wrapped entity; entities compare by id.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.jvmErasure
import kotlinx.dnq.RequiredValueMissingException
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

// Conditions

private class PropertyNode<R : XdEntity, T>(
    private val property: KProperty1<R, T>,
    private val description: String,
    private val test: (T?) -> Boolean
) : NodeBase() {
    /**
     * Each entity is wrapped and the condition is tested in memory by reading the Kotlin property,
     * unlike xodus-dnq, which turns the condition into a query node that the entity store
     * evaluates against the stored property or link.
     */
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity) = test(valueOf(property, XdModel.wrap(entity) as R))

    override fun toString() = "${property.name} $description"
}

/** The property's value; null for a required property or link that is not set. */
internal fun <R : XdEntity, T> valueOf(property: KProperty1<R, T>, entity: R): T? =
    try {
        property.get(entity)
    } catch (e: RequiredValueMissingException) {
        null
    }

private class NotNode(private val node: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !node.matches(entity)
    override fun toString() = "not($node)"
}

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T): NodeBase = PropertyNode(this, "== $value") { it == value }

infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T): NodeBase = PropertyNode(this, "!= $value") { it != value }

/** The link collection [this] holds [entity]. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T): NodeBase =
    PropertyNode(this, "contains $entity") { it != null && it.contains(entity) }

/** The linked entity is set and matches [node]. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.matches(node: NodeBase): NodeBase =
    PropertyNode(this, "matches $node") { it != null && node.matches(it.entity) }

fun not(node: NodeBase): NodeBase = NotNode(node)

// Queries

private fun <T : XdEntity> XdQuery<T>.derive(transform: (Sequence<T>) -> Sequence<T>): XdQuery<T> =
    XdQueryImpl({ entityType }) { transform(elements()) }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { elements -> elements.filter { node.matches(it.entity) } }

fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> = derive { elements ->
    val excluded = other.elements().toHashSet()
    elements.filter { it !in excluded }
}

fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> = derive { elements -> (elements + other.elements()).distinct() }

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity, R : XdEntity> XdQuery<T>.mapDistinct(property: KProperty1<T, R?>): XdQuery<R> =
    XdQueryImpl({ XdModel.typeOf(property.returnType.jvmErasure.java) as XdEntityType<out R> }) {
        elements().mapNotNull { valueOf(property, it) }.distinct()
    }

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { it.take(n) }

fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { it.drop(n) }

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl({ this }) { emptySequence() }

fun <T : XdEntity> XdEntityType<T>.queryOf(vararg elements: T?): XdQuery<T> {
    val list = elements.filterNotNull()
    return XdQueryImpl({ this }) { list.asSequence().distinct() }
}

// Terminal calls

fun <T : XdEntity> XdQuery<T>.size(): Int = elements().count()

fun <T : XdEntity> XdQuery<T>.size(node: NodeBase): Int = query(node).size()

fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = elements().none()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = elements().firstOrNull()

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()

fun <T : XdEntity> XdQuery<T>.any(): Boolean = elements().any()

fun <T : XdEntity> XdQuery<T>.any(node: NodeBase): Boolean = query(node).any()

operator fun <T : XdEntity> XdQuery<T>.contains(entity: T): Boolean = elements().any { it == entity }

operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = elements().iterator()

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = Sequence { elements().iterator() }

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = elements().toList()

inline fun <T : XdEntity> XdQuery<T>.forEach(action: (T) -> Unit) {
    for (element in this) action(element)
}

// Link collections

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.forEach { add(it) }
