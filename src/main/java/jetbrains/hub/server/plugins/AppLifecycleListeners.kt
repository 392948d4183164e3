/*
 * Spring component that passes the beforeStart, start and stop events to every registered
 * AppLifecycleListener in list order; with none registered, each call does nothing.
 */
package jetbrains.hub.server.plugins

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("appLifecycleListeners")
open class AppLifecycleListeners {

  @Autowired(required = false)
  var listeners: List<AppLifecycleListener> = listOf()

  fun beforeStart() {
    listeners.forEach { it.beforeStart() }
  }

  fun start() {
    listeners.forEach { it.start() }
  }

  fun stop() {
    listeners.forEach { it.stop() }
  }

}
