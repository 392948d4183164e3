package jetbrains.jetpass.spring

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import org.springframework.context.ApplicationContext
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * The application's Spring context and property delegates over it.
 */
object SpringUtils {
    @Volatile
    private var springContext: ApplicationContext? = null

    @JvmStatic
    fun setSpringContext(context: ApplicationContext?) {
        springContext = context
    }

    @JvmStatic
    fun getSpringContext(): ApplicationContext =
            springContext ?: throw IllegalStateException("Spring context is not initialized")

    @JvmStatic
    fun isSpringContextSet() = springContext != null

    /** The bean of that type, or of that name and type when a name is given. */
    @JvmStatic
    @JvmOverloads
    fun <T : Any> getBean(type: Class<T>, name: String? = null): T {
        val context = getSpringContext()
        return if (name == null) context.getBean(type) else context.getBean(name, type)
    }

    @JvmStatic
    fun <T : Any> getBeansOfType(type: Class<T>): List<T> = getSpringContext().getBeansOfType(type).values.toList()

    /**
     * A property delegate over the bean of the property's type (and [name], if given), looked up on
     * first read. [isReal] keeps the bean once found; false looks it up again on every read, for
     * beans of scope "local", whose instance depends on the servlet context.
     */
    inline fun <reified T : Any> bean(name: String? = null, isReal: Boolean = true): ReadOnlyProperty<Any?, T> =
            BeanDelegate(T::class.java, name, isReal)

    inline fun <reified T : Any> beansOfType(): ReadOnlyProperty<Any?, List<T>> = BeansOfTypeDelegate(T::class.java)
}

inline fun <reified T : Any> bean(name: String? = null, isReal: Boolean = true): ReadOnlyProperty<Any?, T> =
        SpringUtils.bean(name, isReal)

/** A property delegate over all beans of the type, looked up on first read. */
inline fun <reified T : Any> beansOfType(): ReadOnlyProperty<Any?, List<T>> = SpringUtils.beansOfType()

class BeanDelegate<T : Any>(
        private val type: Class<T>,
        private val name: String?,
        private val isReal: Boolean
) : ReadOnlyProperty<Any?, T> {
    /**
     * The bean found, with the Spring context and the servlet context's bean container it was found
     * in: another servlet context, or a new Spring context (a restart), looks it up again.
     */
    @Volatile
    private var cached: Triple<ApplicationContext, BeanContainer?, T>? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!isReal) {
            return SpringUtils.getBean(type, name)
        }
        val context = SpringUtils.getSpringContext()
        val container = WebLocalScope.getNullableContainer()
        cached?.let { (cachedContext, cachedContainer, bean) -> if (cachedContext === context && cachedContainer === container) return bean }
        return SpringUtils.getBean(type, name).also { cached = Triple(context, container, it) }
    }
}

class BeansOfTypeDelegate<T : Any>(private val type: Class<T>) : ReadOnlyProperty<Any?, List<T>> {
    @Volatile
    private var cached: Triple<ApplicationContext, BeanContainer?, List<T>>? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): List<T> {
        val context = SpringUtils.getSpringContext()
        val container = WebLocalScope.getNullableContainer()
        cached?.let { (cachedContext, cachedContainer, beans) -> if (cachedContext === context && cachedContainer === container) return beans }
        return SpringUtils.getBeansOfType(type).also { cached = Triple(context, container, it) }
    }
}
