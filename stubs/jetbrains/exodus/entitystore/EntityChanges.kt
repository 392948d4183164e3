// Stand-in for the embedded database's entity store (not available from a registry): committed
// entity states, the changes a transaction keeps private until it is flushed, and their encoding
// as one log record.
package jetbrains.exodus.entitystore

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** The committed state of one entity; never changed once stored (a commit stores a new one). */
internal class EntityData(
    val type: String,
    val props: Map<String, Comparable<*>>,
    val blobs: Map<String, String>,
    val links: Map<String, Set<PersistentEntityId>>
)

/** Changes of one link name: the targets added and removed, or a whole replacement. */
internal class LinkChange {
    var replaced = false
    val added = LinkedHashSet<PersistentEntityId>()
    val removed = HashSet<PersistentEntityId>()

    fun applyTo(base: Set<PersistentEntityId>): Set<PersistentEntityId> {
        val result = LinkedHashSet<PersistentEntityId>()
        if (!replaced) base.filterTo(result) { it !in removed }
        result.addAll(added)
        return result
    }
}

/** What a transaction did to one entity. A null property or blob value means deleted. */
internal class EntityChange(val id: PersistentEntityId, val type: String, val created: Boolean) {
    var deleted = false
    val props = LinkedHashMap<String, Comparable<*>?>()
    val blobs = LinkedHashMap<String, String?>()
    val links = LinkedHashMap<String, LinkChange>()

    fun markDeleted() {
        deleted = true
        props.clear()
        blobs.clear()
        links.clear()
    }

    fun applyTo(base: EntityData?): EntityData {
        val props = HashMap(base?.props ?: emptyMap())
        this.props.forEach { (name, value) -> if (value == null) props.remove(name) else props[name] = value }
        val blobs = HashMap(base?.blobs ?: emptyMap())
        this.blobs.forEach { (name, value) -> if (value == null) blobs.remove(name) else blobs[name] = value }
        val links = HashMap(base?.links ?: emptyMap())
        this.links.forEach { (name, change) ->
            val targets = change.applyTo(links[name] ?: emptySet())
            if (targets.isEmpty()) links.remove(name) else links[name] = targets
        }
        return EntityData(type, props, blobs, links)
    }
}

/** A transaction's private changes; bound to the thread that runs it. */
internal open class StoreTransaction(val store: PersistentEntityStoreImpl) {
    val changes = LinkedHashMap<PersistentEntityId, EntityChange>()

    /** A closed transaction no longer serves reads or writes. */
    open fun isActive() = true

    companion object {
        val current = ThreadLocal<StoreTransaction?>()
    }
}

internal object ChangeCodec {
    private const val CREATED = 1
    private const val DELETED = 2

    fun encode(changes: Collection<EntityChange>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            writeInt(changes.size)
            for (change in changes) {
                writeId(change.id)
                writeByte((if (change.created) CREATED else 0) or (if (change.deleted) DELETED else 0))
                if (change.created) writeString(change.type)
                writeInt(change.props.size)
                change.props.forEach { (name, value) -> writeString(name); writeValue(value) }
                writeInt(change.blobs.size)
                change.blobs.forEach { (name, value) ->
                    writeString(name)
                    writeBoolean(value != null)
                    if (value != null) writeString(value)
                }
                writeInt(change.links.size)
                change.links.forEach { (name, link) ->
                    writeString(name)
                    writeBoolean(link.replaced)
                    writeInt(link.added.size)
                    link.added.forEach { writeId(it) }
                    writeInt(link.removed.size)
                    link.removed.forEach { writeId(it) }
                }
            }
        }
        return bytes.toByteArray()
    }

    /** [typeName] gives the type of an entity that the record does not create. */
    fun decode(record: ByteArray, typeName: (PersistentEntityId) -> String): List<EntityChange> =
        DataInputStream(record.inputStream()).run {
            List(readInt()) {
                val id = readId()
                val flags = readByte().toInt()
                val created = flags and CREATED != 0
                val change = EntityChange(id, if (created) readString() else typeName(id), created)
                change.deleted = flags and DELETED != 0
                repeat(readInt()) { change.props[readString()] = readValue() }
                repeat(readInt()) { change.blobs[readString()] = if (readBoolean()) readString() else null }
                repeat(readInt()) {
                    val link = LinkChange()
                    change.links[readString()] = link
                    link.replaced = readBoolean()
                    repeat(readInt()) { link.added.add(readId()) }
                    repeat(readInt()) { link.removed.add(readId()) }
                }
                change
            }
        }

    /** The property value types the store keeps. */
    fun checkValue(value: Comparable<*>) {
        // Only String, Boolean, Int, Long and Double pass in this stub, unlike the Xodus entity
        // store, which also accepts other property types such as Float, Short and Byte.
        require(value is String || value is Boolean || value is Int || value is Long || value is Double) {
            "Unsupported property value type ${value.javaClass.name}"
        }
    }

    private fun DataOutputStream.writeId(id: PersistentEntityId) {
        writeInt(id.typeId)
        writeLong(id.localId)
    }

    private fun DataInputStream.readId() = PersistentEntityId(readInt(), readLong())

    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): String = String(ByteArray(readInt()).also { readFully(it) }, Charsets.UTF_8)

    private fun DataOutputStream.writeValue(value: Comparable<*>?) {
        when (value) {
            null -> writeByte(0)
            is String -> { writeByte(1); writeString(value) }
            is Boolean -> { writeByte(2); writeBoolean(value) }
            is Int -> { writeByte(3); writeInt(value) }
            is Long -> { writeByte(4); writeLong(value) }
            is Double -> { writeByte(5); writeDouble(value) }
            else -> throw IllegalArgumentException("Unsupported property value type ${value.javaClass.name}")
        }
    }

    private fun DataInputStream.readValue(): Comparable<*>? = when (val tag = readByte().toInt()) {
        0 -> null
        1 -> readString()
        2 -> readBoolean()
        3 -> readInt()
        4 -> readLong()
        5 -> readDouble()
        else -> throw IllegalStateException("Unknown property value tag $tag in the database log")
    }
}
