package jetbrains.exodus.env

import jetbrains.exodus.log.Log
import mu.KLogging

/**
 * The hub's database environment. [loadHighAddress] tells whether the log ends in a torn or
 * unreadable tail, so that MigrationServletContextListener can cut it before the store opens.
 */
class HubEnvironment(log: Log, config: EnvironmentConfig) : EnvironmentImpl(log, config) {
    companion object : KLogging() {
        @JvmStatic
        fun createEnvironment(log: Log, config: EnvironmentConfig) = HubEnvironment(log, config)

        /**
         * The address after the last readable record when the log file goes on beyond it, else 0
         * (nothing to restore).
         */
        @JvmStatic
        fun loadHighAddress(env: Environment): Long {
            val tip = (env as EnvironmentImpl).log.tip
            if (tip.fileLength > tip.highAddress) {
                logger.warn { "Database log in ${env.location} has ${tip.fileLength - tip.highAddress} unreadable bytes after ${tip.highAddress}" }
                return tip.highAddress
            }
            return 0L
        }
    }
}
