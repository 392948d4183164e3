package jetbrains.hub.server.feature

/**
 * Known installation types of the server.
 */
object InstallationTypeServiceRegistry {
    const val standaloneDockerInstallationType = "standalone-docker"
}
