// Stand-in for the embedded database's model metadata (not available from a registry): the entity
// types and the types they extend, taken from the scanned XdModel.
package jetbrains.exodus.query.metadata

import kotlinx.dnq.XdModel

interface ModelMetaData {
    /** The type itself first, then the types it extends, nearest first. */
    fun getTypeHierarchy(entityType: String): List<String>
}

open class ModelMetaDataImpl : ModelMetaData {
    @Volatile
    private var hierarchy: Map<String, List<String>> = emptyMap()

    /** Reads the entity types registered in XdModel (after XdModel.scanURLs). */
    fun init() {
        hierarchy = XdModel.typeHierarchies()
    }

    override fun getTypeHierarchy(entityType: String) = hierarchy[entityType] ?: listOf(entityType)
}
