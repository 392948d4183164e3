package com.intellij.hub.auth.oauth2.token

import java.util.Base64

/**
 * A bearer access token of the form `Bearer <base64(user name)>.<secret>`: the user part is the
 * standard base64 of the UTF-8 user name, the secret is everything after the first dot.
 *
 * [data] is the whole token (the header value after `Bearer `), [user] the decoded user name.
 */
class AccessToken(val data: String, val user: String) {

    companion object {
        private const val PREFIX = "Bearer "

        /**
         * True for every bearer header, permanent tokens included.
         */
        fun isBearer(header: String) = header.startsWith(PREFIX, ignoreCase = true)

        /**
         * Throws IllegalArgumentException when the header is not a bearer header or its token is
         * not `<base64(user name)>.<secret>` with a non-empty user name and secret.
         */
        fun decodeHeader(header: String): AccessToken {
            require(isBearer(header)) { "Not a Bearer authorization header" }
            val data = header.substring(PREFIX.length).trim()
            return AccessToken(data, decodeUser(data))
        }

        /**
         * The decoded user name of `<base64(user name)>.<secret>`; throws IllegalArgumentException
         * when the user name or the secret is missing.
         */
        internal fun decodeUser(token: String): String {
            val dot = token.indexOf('.')
            require(dot > 0 && dot < token.length - 1) { "Token is not <base64(user)>.<secret>" }
            val user = String(Base64.getDecoder().decode(token.substring(0, dot)), Charsets.UTF_8)
            require(user.isNotEmpty()) { "Token without a user name" }
            return user
        }
    }
}
