// Stand-in for the Spring integration's service locator (not available from a registry): marks the
// application's Spring context as set up, and closes the per-servlet-context ("local") beans and,
// after the last servlet context, the Spring context itself.
package jetbrains.springframework.configuration.runtime

import jetbrains.jetpass.spring.SpringUtils
import mu.KLogging
import org.springframework.context.ConfigurableApplicationContext
import webr.framework.controller.WebLocalScope

abstract class ServiceLocator {
    companion object : KLogging() {
        @Volatile
        private var locator: ServiceLocator? = null

        @JvmStatic
        fun init(locator: ServiceLocator) {
            this.locator = locator
        }

        @JvmStatic
        fun isInited(): Boolean = locator != null

        /**
         * Destroys the local beans of the current thread's servlet context and forgets its container.
         * When no servlet context is left, closes the Spring context (taken from SpringUtils) and is
         * no longer inited.
         */
        @JvmStatic
        fun closeLocal() {
            synchronized(ServiceLocator::class.java) {
                val container = WebLocalScope.getNullableContainer()
                if (container != null) {
                    WebLocalScope.CONTAINER_HOLDER.remove(container.context, container)
                    container.destroy()
                }
                if (WebLocalScope.CONTAINER_HOLDER.isEmpty()) {
                    if (SpringUtils.isSpringContextSet()) {
                        (SpringUtils.getSpringContext() as? ConfigurableApplicationContext)?.close()
                        SpringUtils.setSpringContext(null)
                    }
                    locator = null
                    logger.info { "Spring context closed" }
                }
            }
        }
    }
}
