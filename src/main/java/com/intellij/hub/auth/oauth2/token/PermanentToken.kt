package com.intellij.hub.auth.oauth2.token

/**
 * A permanent token header: `Bearer perm:` + base64(user name) + `.` + secret.
 */
class PermanentToken(val username: String) {

    /**
     * Used as the log label.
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
            return PermanentToken(AccessToken.decodeUser(header.substring(PREFIX.length).trim()))
        }
    }
}
