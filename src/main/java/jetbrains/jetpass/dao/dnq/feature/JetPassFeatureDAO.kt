package jetbrains.jetpass.dao.dnq.feature

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.feature.FeatureImpl
import jetbrains.jetpass.pojo.api.feature.ScopedFeatureImpl
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

import mu.KLogging

/**
 * Feature flags stored as XdFeature entities, one per key.
 */
class JetPassFeatureDAO(
    private val featureDaoService: FeatureDaoService,
    private val hubPrincipalManager: HubPrincipalManager
) {
    companion object : KLogging()

    /**
     * Stores the feature's new state; a scoped feature replaces the groups it was on for.
     */
    fun update(key: String, featureToUpdate: FeatureImpl) {
        legacyTransactional {
            val feature = XdFeature.findByKey(key) ?: XdFeature.new { this.key = key }
            feature.enabled = featureToUpdate.enabled
            feature.scoped = featureToUpdate is ScopedFeatureImpl
            feature.scopes.clear()
            if (featureToUpdate is ScopedFeatureImpl) {
                feature.scopes.addAll(featureToUpdate.scopes)
            }
        }
    }

    /**
     * Whether the feature is on for [principal]: a system feature for everyone, a scoped one only
     * for users in one of its groups (directly or through a subgroup). An unknown key is off.
     */
    fun isEnabled(key: String, principal: AuthorityHolder?): Boolean = legacyTransactional {
        val feature = XdFeature.findByKey(key)
        when {
            feature == null || !feature.enabled -> false
            !feature.scoped -> true
            else -> {
                val user = principal?.let { XdBaseUser.resolve(it.getId()) }
                user != null && feature.scopes.asSequence().any { group -> group.transitiveUsers.contains(user) }
            }
        }
    }

    /**
     * isEnabled for the current principal (null when anonymous); any failure counts as off.
     */
    fun isEnabledSafe(key: String): Boolean =
        try {
            isEnabled(key, hubPrincipalManager.currentPrincipal)
        } catch (e: Exception) {
            logger.warn(e) { "Can't tell whether feature [$key] is enabled" }
            false
        }

    fun setShowHiddenFeatures(show: Boolean) {
        featureDaoService.isShowHidden = show
    }
}
