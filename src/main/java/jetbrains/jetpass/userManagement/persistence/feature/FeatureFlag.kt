package jetbrains.jetpass.userManagement.persistence.feature

/**
 * A feature that can be switched on for everyone (system flag) or for some user groups (scoped
 * flag). The key is also the configuration parameter that sets it.
 */
class FeatureFlag(val key: String, val name: String, val isScoped: Boolean) {
    override fun toString() = key

    companion object {
        val twoFactorAuthentication = FeatureFlag("jetbrains.hub.feature.twoFactorAuthentication", "Two-factor authentication", false)
        val newDashboard = FeatureFlag("jetbrains.hub.feature.newDashboard", "New dashboard", true)

        val values: List<FeatureFlag> = listOf(twoFactorAuthentication, newDashboard)
    }
}
