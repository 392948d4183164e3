// Stand-in for the embedded database's query tree API (not available from a registry): a node is a
// condition tested on one entity.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

/** Matches entities whose raw property [name] equals [value] (null: the property is not set). */
class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value

    override fun toString() = "$name == $value"
}
