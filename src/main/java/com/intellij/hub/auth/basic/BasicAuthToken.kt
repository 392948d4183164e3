package com.intellij.hub.auth.basic

import java.util.Base64

/**
 * Credentials of an `Authorization: Basic base64(username:password)` header.
 */
class BasicAuthToken(val username: String, val password: String) {

    companion object {
        private const val PREFIX = "Basic "

        fun isBasic(header: String) = header.startsWith(PREFIX, ignoreCase = true)

        /**
         * Throws IllegalArgumentException when the header is not a Basic header, its value is not
         * base64 or the decoded value has no colon.
         */
        fun decodeHeader(header: String): BasicAuthToken {
            require(isBasic(header)) { "Not a Basic authorization header" }
            val decoded = String(Base64.getDecoder().decode(header.substring(PREFIX.length).trim()), Charsets.UTF_8)
            val colon = decoded.indexOf(':')
            require(colon >= 0) { "Basic credentials without a colon" }
            return BasicAuthToken(decoded.substring(0, colon), decoded.substring(colon + 1))
        }
    }
}
