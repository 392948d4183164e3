package jetbrains.jetpass.dao.dnq.api.settings

import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

import jetbrains.hub.server.feature.HubFrontEndConfigurationParameters
import jetbrains.jetpass.dnq.legacyTransactional

import mu.KLogging

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Checks for a newer version of the server. The check asks the URL given by the system property
 * jetbrains.hub.updates.url (http or https); its answer is plain text whose first non-blank line is
 * the latest version. Without that property no request is ever made.
 */
@Component("updateCheckerService")
@Scope("local")
open class UpdateCheckerServiceImpl {
    companion object : KLogging() {
        const val UPDATES_URL_PROPERTY = "jetbrains.hub.updates.url"

        /**
         * A check counts as recent for a day less an hour, so the daily job is not skipped because
         * yesterday's check started a moment later than today's.
         */
        private val RECENT_CHECK_MILLIS = TimeUnit.HOURS.toMillis(23)
        private val TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30).toInt()
    }

    val updatesUrl: String?
        get() = System.getProperty(UPDATES_URL_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * False when checks are disabled ("Disable checks for updates"), no update URL is set, or a
     * check already succeeded within the last day.
     */
    val isUpdateCheckRequired: Boolean
        get() {
            if (HubFrontEndConfigurationParameters().disableChecksForUpdates == true || updatesUrl == null) {
                return false
            }
            val lastCheck = legacyTransactional { XdUpdateCheck.findOrNull()?.checkedAt } ?: return true
            return System.currentTimeMillis() - lastCheck >= RECENT_CHECK_MILLIS
        }

    /**
     * Reads the latest version from the update URL and stores it with the time of the check.
     * Returns it, or null when there is no URL or the check failed (which is logged).
     */
    fun check(): String? {
        val url = updatesUrl
        if (url == null) {
            logger.info { "No update URL is set ($UPDATES_URL_PROPERTY), update check skipped" }
            return null
        }
        val startedAt = System.currentTimeMillis()
        return try {
            val version = readLatestVersion(URL(url))
            legacyTransactional {
                XdUpdateCheck.getOrCreate().apply {
                    latestVersion = version
                    checkedAt = startedAt
                }
            }
            logger.info { "Update check: the latest version is $version" }
            version
        } catch (e: IOException) {
            logger.warn(e) { "Update check against $url failed" }
            null
        }
    }

    private fun readLatestVersion(url: URL): String {
        if (url.protocol != "http" && url.protocol != "https") {
            throw IOException("Only http and https update URLs are supported: $url")
        }
        val connection = url.openConnection().apply {
            connectTimeout = TIMEOUT_MILLIS
            readTimeout = TIMEOUT_MILLIS
        }
        val version = connection.getInputStream().bufferedReader().use { reader ->
            reader.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        }
        if (version == null || version.length > 100) {
            throw IOException("No version in the answer of $url")
        }
        return version
    }
}
