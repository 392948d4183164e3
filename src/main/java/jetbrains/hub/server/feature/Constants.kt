/*
 * Names of environment variables that give configuration defaults; Services reads the logs folder
 * and the performance log switch through these names.
 */
package jetbrains.hub.server.feature

/**
 * Names of the environment variables that give defaults to configuration parameters.
 */
object Constants {
    const val ENV_DASHBOARD_SERVICE_DIR = "HUB_DASHBOARD_SERVICE_DIR"
    const val ENV_DASHBOARD_SERVICE_IMPORT_FORCE = "HUB_DASHBOARD_SERVICE_IMPORT_FORCE"
    const val ENV_DEBUG_MODE = "HUB_DEBUG_MODE"
    const val ENV_SOURCE_MAPS_URI_PATTERN = "HUB_SOURCE_MAPS_URI_PATTERN"
    const val HUB_WIDGET_REPOSITORY_URL = "HUB_WIDGET_REPOSITORY_URL"
    const val ENV_HUB_INSTALLATION_TYPE = "HUB_INSTALLATION_TYPE"
    const val ENV_LOGS_DIR = "HUB_LOGS_DIR"
    /**
     * Read with String.toBoolean, so only "true" in any case turns the performance logs on, and
     * unset means off.
     */
    const val ENV_PERFORMANCE_LOGS_ENABLED = "HUB_PERFORMANCE_LOGS_ENABLED"
}
