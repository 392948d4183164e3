/*
 * Models the X-Frame-Options response header as a closed set of values: DENY, SAMEORIGIN, or
 * ALLOW-FROM a given origin.
 */
package jetbrains.hub.server.filter

sealed class XFrameOptions : KnownHeader() {
    override val name = "X-Frame-Options"

    object Deny : XFrameOptions() {
        override val value = "DENY"
    }

    object SameOrigin : XFrameOptions() {
        override val value = "SAMEORIGIN"
    }

    class AllowFrom(val allowedOrigin: String) : XFrameOptions() {
        override val value = "ALLOW-FROM $allowedOrigin"
    }
}
