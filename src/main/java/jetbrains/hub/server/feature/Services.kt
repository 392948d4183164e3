package jetbrains.hub.server.feature

/**
 * Environment defaults of the logs folder and of the performance logs.
 */
object Services {
    class LogsFolderService {
        /**
         * Null when the environment names no folder; the caller then falls back to its own default.
         */
        val logsFolderPath: String? get() = System.getenv(Constants.ENV_LOGS_DIR)
    }

    class AppStatsService {
        val isEnabled: Boolean get() = System.getenv(Constants.ENV_PERFORMANCE_LOGS_ENABLED).toBoolean()

        /**
         * The servlet container's own logs folder, when it names its base folder.
         */
        val statsFilePath: String? get() = System.getProperty("catalina.base")?.let { "$it/logs" }
    }

    fun getLogsFolderService() = LogsFolderService()

    fun getAppStatsService() = AppStatsService()
}
