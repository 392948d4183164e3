package jetbrains.jetpass.dao.dnq.throttling

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import mu.KLogging

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Login throttling by user name (the key). Every failed login adds one to the key's counter; once
 * the counter reaches [maxFailuresPerKey] further attempts for that key are refused until it has
 * cooled down. Each full cooldown period takes [cooldownValue] off the counter. Requests from
 * addresses in the white list are never refused, and no failures are counted for them (the
 * address is compared in the form InetAddress.hostAddress gives, as ServletRequest.remoteAddr does).
 * At most [maxKeyMapSize] keys are tracked; when full, the key touched least recently is dropped.
 */
@Component("usernameRateLimiter")
@Scope("local")
open class UsernameRateLimiter {
    companion object : KLogging()

    var isEnabled: Boolean = false

    var maxKeyMapSize: Int = 10000
    var maxFailuresPerKey: Int = 10
    var cooldownValue: Int = 1

    var cooldownPeriodMillis: Long = TimeUnit.SECONDS.toMillis(60)
        private set

    private val whiteList = mutableSetOf<String>()

    private class Failures(var count: Int, var lastUpdate: Long)

    private val failures = object : LinkedHashMap<String, Failures>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Failures>): Boolean = size > maxKeyMapSize
    }

    fun setCooldownPeriodSec(period: Int) {
        require(period > 0) { "The cooldown period must be a positive number of seconds, got $period" }
        cooldownPeriodMillis = TimeUnit.SECONDS.toMillis(period.toLong())
    }

    /**
     * Adds an address (or a host name, which is resolved) to the white list.
     * Throws IllegalArgumentException for a blank value, UnknownHostException when it can't be resolved.
     */
    @Synchronized
    fun addToWhiteList(address: String) {
        val trimmed = address.trim()
        require(trimmed.isNotEmpty()) { "An empty address can't be added to the white list" }
        whiteList.add(InetAddress.getByName(trimmed).hostAddress)
    }

    @Synchronized
    fun clearWhiteList() = whiteList.clear()

    @Synchronized
    fun isWhiteListed(address: String?): Boolean = address != null && address in whiteList

    /**
     * Whether a login attempt for [key] coming from [address] may go on.
     */
    @Synchronized
    fun isAllowed(key: String, address: String? = null, now: Long = System.currentTimeMillis()): Boolean {
        if (!isEnabled || isWhiteListed(address)) return true
        val entry = failures[key] ?: return true
        cooldown(entry, now)
        return entry.count < maxFailuresPerKey
    }

    @Synchronized
    fun registerFailure(key: String, address: String? = null, now: Long = System.currentTimeMillis()) {
        if (!isEnabled || isWhiteListed(address)) return
        val entry = failures.getOrPut(key) { Failures(0, now) }
        cooldown(entry, now)
        entry.count++
        if (entry.count == maxFailuresPerKey) {
            logger.warn { "Too many failed logins for [$key], further attempts are refused for a while" }
        }
    }

    @Synchronized
    fun registerSuccess(key: String) {
        failures.remove(key)
    }

    private fun cooldown(entry: Failures, now: Long) {
        val periods = (now - entry.lastUpdate) / cooldownPeriodMillis
        if (periods > 0) {
            entry.count = maxOf(0L, entry.count - periods * cooldownValue).toInt()
            entry.lastUpdate += periods * cooldownPeriodMillis
        }
    }
}
