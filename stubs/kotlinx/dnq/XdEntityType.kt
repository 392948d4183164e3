// Stand-in for the embedded database's entity types (not available from a registry): the companion
// object of an entity class names its type, creates, wraps and lists its entities.
package kotlinx.dnq

import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import jetbrains.exodus.database.TransientSessionImpl
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl

abstract class XdEntityType<T : XdEntity> {
    abstract val entityType: String

    /** The entity class, from the type argument. */
    internal val entityClass: Class<out XdEntity> by lazy {
        var type: Class<*>? = javaClass
        while (type != null && type != XdEntityType::class.java) {
            val argument = (type.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
            if (argument is Class<*> && XdEntity::class.java.isAssignableFrom(argument)) {
                @Suppress("UNCHECKED_CAST")
                return@lazy argument as Class<out XdEntity>
            }
            type = type.superclass
        }
        throw IllegalStateException("Can't tell the entity class of entity type ${javaClass.name}")
    }

    /** All entities of this type and of its subtypes, as seen by the thread's session. */
    @Suppress("UNCHECKED_CAST")
    fun all(): XdQuery<T> = XdQueryImpl({ this }) { XdModel.entitiesOf(this) as Sequence<T> }

    /** Creates an entity in the thread's session. */
    fun new(init: T.() -> Unit = {}): T {
        val session = TransientSessionImpl.currentSession()
            ?: throw IllegalStateException("A $entityType can be created only inside a session")
        check(!Modifier.isAbstract(entityClass.modifiers)) { "Entity class ${entityClass.name} is abstract" }
        val store = session.store
        return wrap(store.entity(store.newEntity(session, entityType))).apply(init)
    }

    /** Wraps the entity in its own registered class, which must be this type or a subtype. */
    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T {
        val wrapped = XdModel.wrap(entity)
        check(entityClass.isInstance(wrapped)) { "Entity ${entity.getId()} of type ${entity.getType()} is not a $entityType" }
        return wrapped as T
    }

    override fun toString() = "XdEntityType($entityType)"
}

/**
 * Used as `companion object : XdNaturalEntityType<XdUser>()`; the type name defaults to the class
 * name without its "Xd" prefix. Registers itself in [XdModel].
 */
open class XdNaturalEntityType<T : XdEntity>(entityType: String? = null) : XdEntityType<T>() {
    override val entityType: String = entityType ?: entityClass.simpleName.removePrefix("Xd")

    init {
        XdModel.register(this)
    }
}
