// Stand-in for the embedded database's entity model (not available from a registry): the registry of
// entity types, filled by the companions of the entity classes that scanURLs finds.
package kotlinx.dnq

import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import jetbrains.exodus.database.TransientSessionImpl
import jetbrains.exodus.entitystore.Entity
import mu.KLogging
import org.reflections.Reflections
import org.reflections.scanners.SubTypesScanner
import org.reflections.util.ConfigurationBuilder

object XdModel : KLogging() {
    private class Node(val type: XdEntityType<*>, val entityClass: Class<out XdEntity>) {
        val constructor: Constructor<out XdEntity>? by lazy {
            if (Modifier.isAbstract(entityClass.modifiers)) null else entityClass.getConstructor(Entity::class.java)
        }
    }

    private val pending = ConcurrentLinkedQueue<XdEntityType<*>>()
    private val byName = LinkedHashMap<String, Node>()
    private val byClass = HashMap<Class<*>, Node>()

    /** Finds the XdEntity subclasses in [urls] and initialises their companions. */
    fun scanURLs(name: String, urls: Array<URL>) {
        val loader = XdModel::class.java.classLoader
        val reflections = Reflections(ConfigurationBuilder()
            .setUrls(urls.toList())
            .addClassLoader(loader)
            .setScanners(SubTypesScanner())
            .setExpandSuperTypes(false))
        val classes = reflections.getSubTypesOf(XdEntity::class.java)
        for (entityClass in classes) {
            try {
                Class.forName(entityClass.name, true, entityClass.classLoader)
                val companion = entityClass.declaredFields
                    .firstOrNull { it.name == "Companion" && Modifier.isStatic(it.modifiers) }
                    ?.get(null) as? XdEntityType<*>
                companion?.let { register(it) }
            } catch (e: Exception) {
                logger.warn(e) { "Can't initialise entity class ${entityClass.name}" }
            } catch (e: LinkageError) {
                logger.warn(e) { "Can't initialise entity class ${entityClass.name}" }
            }
        }
        logger.info { "Scanned $name: ${classes.size} entity classes, ${synchronized(this) { index().size }} entity types" }
    }

    operator fun get(type: XdEntityType<*>): XdEntityType<*>? = node(type.entityType)?.type

    /** Wraps the entity in the registered class of its type. */
    fun wrap(entity: Entity): XdEntity {
        val node = node(entity.getType()) ?: throw IllegalStateException("Entity type ${entity.getType()} is not registered in XdModel")
        val constructor = node.constructor ?: throw IllegalStateException("Entity class ${node.entityClass.name} is abstract")
        return constructor.newInstance(entity)
    }

    internal fun register(type: XdEntityType<*>) {
        pending.add(type)
    }

    /** Each registered type with the registered types it extends, nearest first. */
    internal fun typeHierarchies(): Map<String, List<String>> = synchronized(this) {
        index().values.associate { node ->
            node.type.entityType to generateSequence<Class<*>>(node.entityClass) { it.superclass }
                .mapNotNull { byClass[it]?.type?.entityType }
                .toList()
        }
    }

    /** The entities of [type] and of its registered subtypes, in the thread's session. */
    internal fun entitiesOf(type: XdEntityType<*>): Sequence<XdEntity> {
        val session = TransientSessionImpl.currentSession()
            ?: throw IllegalStateException("Entities of ${type.entityType} can be read only inside a session")
        val store = session.store
        val names = synchronized(this) {
            listOf(type.entityType) + index().values
                .filter { it.type.entityType != type.entityType && type.entityClass.isAssignableFrom(it.entityClass) }
                .map { it.type.entityType }
        }
        val ids = names.flatMap { store.entitiesOfType(session, it) }
        return ids.asSequence().filter { store.exists(session, it) }.map { wrap(store.entity(it)) }
    }

    /** The registered type whose entity class is [entityClass]. */
    internal fun typeOf(entityClass: Class<*>): XdEntityType<*> = synchronized(this) {
        index()
        byClass[entityClass]?.type ?: throw IllegalStateException("Entity class ${entityClass.name} is not registered in XdModel")
    }

    private fun node(entityType: String): Node? = synchronized(this) { index()[entityType] }

    private fun index(): Map<String, Node> = synchronized(this) {
        while (true) {
            val type = pending.poll() ?: break
            val node = Node(type, type.entityClass)
            byName[type.entityType]?.let { existing ->
                if (existing.type !== type) logger.warn { "Entity type ${type.entityType} is registered twice: ${existing.entityClass.name}, ${node.entityClass.name}" }
            }
            byName[type.entityType] = node
            byClass[node.entityClass] = node
        }
        byName
    }
}
