// Stand-in for the embedded database's property and link delegates (not available from a
// registry): each reads and writes the wrapped entity under the Kotlin property name, or dbName.
package kotlinx.dnq

import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.query.XdMutableQuery

/** Thrown when a required property or link is read while it is not set. */
internal class RequiredValueMissingException(message: String) : IllegalStateException(message)

private class ValueProperty<R : XdEntity, T>(
    private val dbName: String?,
    private val read: (Comparable<*>?, String) -> T,
    private val write: (T) -> Comparable<*>?
) : ReadWriteProperty<R, T> {
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val name = dbName ?: property.name
        return read(thisRef.entity.getProperty(name), "${thisRef.javaClass.simpleName}.$name")
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        val stored = write(value)
        if (stored == null) thisRef.entity.deleteProperty(name) else thisRef.entity.setProperty(name, stored)
    }
}

private inline fun <reified V> stored(value: Comparable<*>?, name: String): V? = when (value) {
    null -> null
    is V -> value
    else -> throw IllegalStateException("$name holds a ${value.javaClass.simpleName}, not a ${V::class.simpleName}")
}

private fun storedNumber(value: Comparable<*>?, name: String): Number? = stored<Number>(value, name)

private fun required(name: String): Nothing = throw RequiredValueMissingException("Required $name is not set")

/**
 * This stub takes only dbName, while the kotlinx.dnq string delegates also take trimmed and
 * constraints arguments, so values are never trimmed or checked here.
 */
fun <R : XdEntity> R.xdStringProp(dbName: String? = null): ReadWriteProperty<R, String?> =
    ValueProperty(dbName, { value, name -> stored<String>(value, name) }, { it })

fun <R : XdEntity> R.xdRequiredStringProp(dbName: String? = null): ReadWriteProperty<R, String> =
    ValueProperty(dbName, { value, name -> stored<String>(value, name) ?: required(name) }, { it })

fun <R : XdEntity> R.xdBooleanProp(dbName: String? = null): ReadWriteProperty<R, Boolean> =
    ValueProperty(dbName, { value, name -> stored<Boolean>(value, name) ?: false }, { it })

fun <R : XdEntity> R.xdIntProp(dbName: String? = null): ReadWriteProperty<R, Int> =
    ValueProperty(dbName, { value, name -> storedNumber(value, name)?.toInt() ?: 0 }, { it })

fun <R : XdEntity> R.xdLongProp(dbName: String? = null): ReadWriteProperty<R, Long> =
    ValueProperty(dbName, { value, name -> storedNumber(value, name)?.toLong() ?: 0L }, { it })

/** A string kept as a blob (counted in the store's blob disk usage). */
fun <R : XdEntity> R.xdBlobStringProp(dbName: String? = null): ReadWriteProperty<R, String?> =
    object : ReadWriteProperty<R, String?> {
        override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getBlobString(dbName ?: property.name)

        override fun setValue(thisRef: R, property: KProperty<*>, value: String?) {
            val name = dbName ?: property.name
            if (value == null) thisRef.entity.deleteBlob(name) else thisRef.entity.setBlobString(name, value)
        }
    }

private class LinkProperty<R : XdEntity, T : XdEntity, V : T?>(
    private val type: XdEntityType<T>,
    private val dbName: String?,
    private val isRequired: Boolean
) : ReadWriteProperty<R, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V {
        val name = dbName ?: property.name
        val target = thisRef.entity.getLink(name)
        if (target == null && isRequired) required("${thisRef.javaClass.simpleName}.$name")
        return target?.let { type.wrap(it) } as V
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        thisRef.entity.setLink(dbName ?: property.name, value?.entity)
    }
}

/**
 * This stub takes only type and dbName, while the kotlinx.dnq link delegates also take onDelete
 * and onTargetDelete policies, which cannot be set here.
 */
fun <R : XdEntity, T : XdEntity> R.xdLink0_1(type: XdEntityType<T>, dbName: String? = null): ReadWriteProperty<R, T?> =
    LinkProperty(type, dbName, isRequired = false)

fun <R : XdEntity, T : XdEntity> R.xdLink1(type: XdEntityType<T>, dbName: String? = null): ReadWriteProperty<R, T> =
    LinkProperty(type, dbName, isRequired = true)

fun <R : XdEntity, T : XdEntity> R.xdLink0_N(type: XdEntityType<T>, dbName: String? = null): ReadOnlyProperty<R, XdMutableQuery<T>> =
    ReadOnlyProperty { thisRef, property -> XdMutableQuery(type, thisRef.entity, dbName ?: property.name) }
