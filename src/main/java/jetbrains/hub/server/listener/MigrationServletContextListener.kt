/*
 * When the servlet context starts outside hosted JetPass mode, reads a saved high address from the
 * database environment and, if it is positive, resets the environment's log to it after closing
 * the environment.
 */
package jetbrains.hub.server.listener

import java.io.File
import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments
import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.server.main.EnvironmentFactory
import jetbrains.jetpass.service.api.JetPassMainApp
import mu.KLogging

class MigrationServletContextListener : ServletContextListener {
    override fun contextInitialized(event: ServletContextEvent) {
        if (!java.lang.Boolean.getBoolean(JetPassMainApp.IS_JETPASS_HOSTED)) {
            val env = EnvironmentFactory().createEnvironment(event.servletContext)
            env.suspendGC()
            val highAddress = HubEnvironment.loadHighAddress(env)
            val ecfg = env.environmentConfig
            // Closed before resetHighAddress opens a separate log on the same location; the config
            // is taken first for that reopen.
            env.close()
            if (highAddress > 0) {
                logger.warn { "Restore database high-address to: $highAddress" }
                resetHighAddress(env.location, highAddress, ecfg)
            }
        }
    }

    private fun resetHighAddress(location: String, highAddress: Long, ecfg: EnvironmentConfig) {
        val log = Environments.newLogInstance(File(location), ecfg)
        // Sets the high address, starting from the log's current tip.
        log.setHighAddress(log.tip, highAddress)
        log.close()
    }

    override fun contextDestroyed(event: ServletContextEvent) {
    }

    companion object : KLogging()
}
