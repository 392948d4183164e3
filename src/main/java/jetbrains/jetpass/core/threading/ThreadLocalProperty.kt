package jetbrains.jetpass.core.threading

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property with one value per thread, created by [init] on the thread's first read.
 * [name] only labels the property in toString.
 */
class ThreadLocalProperty<T>(val name: String?, init: () -> T) : ReadOnlyProperty<Any?, T> {
    private val value: ThreadLocal<T> = ThreadLocal.withInitial(init)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value.get()

    override fun toString() = "ThreadLocalProperty(${name ?: "unnamed"})"
}
