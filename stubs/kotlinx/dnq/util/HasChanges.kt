// Stand-in for the embedded database's change inspection (not available from a registry).
package kotlinx.dnq.util

import jetbrains.exodus.entitystore.EntitySnapshot
import jetbrains.exodus.entitystore.PersistentEntity
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.valueOf

/**
 * On the `old` entity of a listener: whether [property] differs between before and after the
 * flush. On a live entity in a session: whether it differs from the committed value (always true
 * for an entity not committed yet).
 */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val other = when (val entity = entity) {
        is EntitySnapshot -> entity.current()
        is PersistentEntity -> entity.committedSnapshot() ?: return true
        else -> return true
    }
    @Suppress("UNCHECKED_CAST")
    val otherXd = XdModel.wrap(other) as R
    return comparable(valueOf(property, this)) != comparable(valueOf(property, otherXd))
}

/** Link collections compare by their elements. */
private fun comparable(value: Any?): Any? = if (value is XdQuery<*>) value.toList() else value
