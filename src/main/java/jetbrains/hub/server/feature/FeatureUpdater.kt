/*
 * Applies feature flag settings from configuration parameters to stored features. update walks
 * every FeatureFlag, passing scoped flags to setScopedFeature with a string value and the rest to
 * setSystemFeatureFlag with a boolean one. Each setter writes through the feature DAO and logs the
 * result, and a null value leaves that feature unchanged. Scoped values are lists of user group
 * names, which are looked up through the user group DAO and stored as the feature's scopes.
 */
package jetbrains.hub.server.feature

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.feature.ScopedFeatureImpl
import jetbrains.jetpass.pojo.api.feature.SystemFeatureImpl
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Scope("local")
@Component
class FeatureUpdater @Autowired constructor(val daoContainer : JetPassDAOContainer) {
    private val logger = KotlinLogging.logger {}

    /**
     * Fetched from the container on first use, not at construction.
     */
    private val featureDAO by lazy {
        daoContainer.jetPassFeatureDAO
    }

    private val userGroupDAO by lazy {
        daoContainer.jetPassUserGroupDAO
    }


    fun update(config: HubFeatureFlagConfigurationParameters) {
        // An exception from any flag is logged and not rethrown, so flags after the failing one in
        // FeatureFlag.values are skipped in that call.
        try {
            FeatureFlag.values.forEach { flag ->
                if(flag.isScoped) {
                    setScopedFeature(flag, config.configurationParameterForScopedFlag(flag).value)
                } else {
                    setSystemFeatureFlag(flag, config.configurationParameterForSystemFlag(flag).value)
                }
            }
        } catch(ex: Exception) {
            logger.error(ex) { "Can't update features by configuration parameters"}
        }
    }

    /**
     * A null value skips the flag, so nothing is written or logged.
     */
    private fun setSystemFeatureFlag(flag: FeatureFlag, value: Boolean?) {
        if(value != null) {
            featureDAO.update(
                key = flag.key,
                featureToUpdate = SystemFeatureImpl().apply {
                    this.enabled = value
                }
            )
            logger.info { "System-wide feature flag [${flag.key}] was turned " + if (value) "on" else "off" }
        }
    }

    private fun setScopedFeature(flag: FeatureFlag, value: String?) {
        if(value != null) {
            // A blank value such as "  " disables the flag without setting scopes.
            if(value.isBlank()) {
                featureDAO.update(
                    key = flag.key,
                    featureToUpdate = ScopedFeatureImpl().apply {
                        this.enabled = false
                    }
                )
                logger.info { "Feature flag [${flag.key}] was turned off" }
            } else {
                // value is a comma-separated list of user group names
                val name2group = value.split(',').asSequence().map { it.trim() }.map { it to userGroupDAO.getFirstByName(it) }
                // name2group is a lazy sequence, so this toList, the one below and the
                // joinToString in the log message each repeat the group lookups.
                val unresolvedGroupNames = name2group.filter { (_, group) -> group == null }.map { (name, _) -> name }.toList()
                if(unresolvedGroupNames.isNotEmpty()) {
                    logger.warn { "Cannot enable feature flag [${flag.key}] for groups " + unresolvedGroupNames + " because groups with these name(s) were not found" }
                }

                val groups = name2group.mapNotNull { it.second }.toList()
                featureDAO.update(
                    key = flag.key,
                    featureToUpdate = ScopedFeatureImpl().apply {
                        // For "admins, qa" where only admins exists, qa is named in the warning
                        // and the flag is enabled for admins alone. If no name resolves, the flag
                        // is disabled with empty scopes.
                        this.enabled = groups.isNotEmpty()
                        this.scopes = groups
                    }
                )
                if(groups.isNotEmpty()) {
                    logger.info { "Feature flag [${flag.key}] was turned on for groups [${name2group.filter { it.second != null }.joinToString(", ") { it.first }}]" }
                } else {
                    logger.info { "Feature flag [${flag.key}] was turned off" }
                }
            }
        }
    }
}
