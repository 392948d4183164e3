package jetbrains.hub.server.plugins

/**
 * A bean that takes part in the application's start: beforeStart runs in a transaction before
 * the application is initialised, start after it, stop on shutdown.
 */
interface AppLifecycleListener {
    fun beforeStart() {}

    fun start() {}

    fun stop() {}
}
