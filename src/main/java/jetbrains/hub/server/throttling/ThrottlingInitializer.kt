/*
 * Sets up a login rate limiter at startup from configuration parameters and keeps it in step with
 * the stored throttling settings. initialize first registers a listener for updates to the
 * settings entity, then writes any configured enabled flag and whitelist entries into the
 * database, and finally copies the stored state into the limiter and applies the numeric limits.
 * The database is the shared source: at startup and on each update event, the limiter's enabled
 * flag and whitelist are reloaded from the stored settings.
 */
package jetbrains.hub.server.throttling

import java.net.UnknownHostException
import javax.inject.Inject
import javax.inject.Named
import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.jetpass.dao.dnq.throttling.UsernameRateLimiter
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import mu.KLogger
import mu.KotlinLogging
import org.springframework.context.annotation.Scope

/**
 * A bean which initialize login throttler
 */
@Named
@Scope("local")
class ThrottlingInitializer @Inject constructor(private val eventsMultiplexer: EventsMultiplexer,
                                                private val loginThrottler: UsernameRateLimiter) {

    /**
     * Named after the limiter class, so these warnings are logged under the limiter's category.
     */
    private val logger: KLogger = KotlinLogging.logger(UsernameRateLimiter::class.java.canonicalName)

    fun initialize(config: HubConfigurationParameters) {
        // Subscribing before the writes below means later changes to the settings entity still
        // reach the limiter.
        subscribeOnDatabaseUpdates(loginThrottler)
        updatePersistentSettings(config)
        updateTransitiveSettings(loginThrottler, config)
    }

    private fun subscribeOnDatabaseUpdates(throttler: UsernameRateLimiter) {
        eventsMultiplexer.addListener(XdThrottlingSettings, object : XdEntityListener<XdThrottlingSettings> {
            // Only the new state is used: the flag is copied and the whole whitelist is rebuilt
            // from it.
            override fun updatedSync(old: XdThrottlingSettings, current: XdThrottlingSettings) {
                throttler.isEnabled = current.enabled
                reloadWhiteList(throttler, current)
            }
        })
    }

    private fun updatePersistentSettings(config: HubConfigurationParameters) {
        // A null parameter leaves the stored value untouched.
        config.isLoginThrottlingEnabled?.let { state ->
            legacyTransactional {
                XdRoots.throttlingSettings.enabled = state
            }
        }

        config.loginThrottlingWhiteList?.let { value ->
            val addresses = value.split(",")

            legacyTransactional {
                // Entries are only added, so ones already trusted stay. A rejected entry is logged
                // and skipped, and the rest are still stored.
                addresses.forEach { ip -> try {
                    XdRoots.throttlingSettings.trust(ip)
                } catch (ex: IllegalArgumentException) {
                    logger.warn(ex) { "Can't add $ip to the white list" }
                }}
            }
        }
    }

    private fun updateTransitiveSettings(throttler: UsernameRateLimiter, config: HubConfigurationParameters) {
        // Reads the stored settings inside a transaction and copies them into the limiter.
        legacyTransactional {
            throttler.isEnabled = XdRoots.throttlingSettings.enabled
            throttler.clearWhiteList()
            reloadWhiteList(throttler, XdRoots.throttlingSettings)
        }

        // Each limit changes only when its parameter is non-null.
        config.loginThrottlingMaxOfTrackingKeys?.let { throttler.maxKeyMapSize = it }
        config.loginThrottlingMaxOfFailuresPerKey?.let { throttler.maxFailuresPerKey = it }
        config.loginThrottlingCooldownValuePerPeriod?.let { throttler.cooldownValue = it }
        config.loginThrottlingCooldownPeriodInSeconds?.let { period ->
            try {
                throttler.setCooldownPeriodSec(period)
            }
            catch (ex: IllegalArgumentException) {
                // A rejected period is logged, and startup goes on.
                logger.warn(ex) { "Can't update the cooldown period for the login throttler" }
            }
        }
    }

    /**
     * Clearing first drops entries no longer stored. Entries that fail as invalid or unresolvable
     * are logged and skipped; any other exception stops the reload.
     */
    private fun reloadWhiteList(throttler: UsernameRateLimiter, settings: XdThrottlingSettings) {
        throttler.clearWhiteList()
        settings.trustedKeys.forEach { ip ->
            try {
                throttler.addToWhiteList(ip)
            }
            catch (ex: Exception) {
                when (ex) {
                    is IllegalArgumentException,
                    is UnknownHostException -> logger.warn(ex) { "Address [$ip] can't be added to the IP white list" }
                    else -> throw ex
                }
            }
        }
    }
}
