package jetbrains.jetpass.auth.module.dnq.metrics

/**
 * Meters of logins, counted per auth type (e.g. the auth module kind).
 */
interface AuthMetrics {
    fun incLoginMeter(authType: String)

    fun incFailedLoginMeter(authType: String)

    fun incPermanentTokenClientsUsage()
}
