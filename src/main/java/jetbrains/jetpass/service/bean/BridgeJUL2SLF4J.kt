package jetbrains.jetpass.service.bean

import org.slf4j.bridge.SLF4JBridgeHandler

/**
 * Routes java.util.logging records (Jersey, the JDK) into SLF4J and so into the hub's log4j2 logs.
 */
object BridgeJUL2SLF4J {
    @Synchronized
    fun install() {
        if (!SLF4JBridgeHandler.isInstalled()) {
            // Without this the records would also go to JUL's own console handler.
            SLF4JBridgeHandler.removeHandlersForRootLogger()
            SLF4JBridgeHandler.install()
        }
    }
}
