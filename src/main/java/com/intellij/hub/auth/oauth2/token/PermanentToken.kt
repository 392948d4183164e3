package com.intellij.hub.auth.oauth2.token

/**
 * A permanent token header: `Bearer perm:` + base64(user name) + `.` + secret.
 */
class PermanentToken(val username: String, val secret: String) {

    /**
     * Used as the log label, so the secret is left out.
     */
    override fun toString() = "perm{$username}"

    companion object {
        private const val PREFIX = "Bearer perm:"

        fun isPermanentTokenHeader(header: String) = header.startsWith(PREFIX, ignoreCase = true)

        /**
         * Throws IllegalArgumentException when the header is not a permanent token header or the
         * token is not `<base64(user name)>.<secret>`.
         */
        fun decodeHeader(header: String): PermanentToken {
            require(isPermanentTokenHeader(header)) { "Not a permanent token header" }
            val (username, secret) = AccessToken.splitUserAndSecret(header.substring(PREFIX.length).trim())
            return PermanentToken(username, secret)
        }
    }
}
