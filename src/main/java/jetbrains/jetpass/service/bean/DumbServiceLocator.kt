package jetbrains.jetpass.service.bean

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * The locator HubRestServlet hands to ServiceLocator.init: beans are found through the Spring
 * context (SpringUtils), so it adds nothing of its own.
 */
object DumbServiceLocator : ServiceLocator()
