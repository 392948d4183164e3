package com.intellij.hub.core.data.uri

import java.net.URLDecoder
import java.util.Base64

/**
 * A `data:` URI (RFC 2397): `data:[<mime type>][;<parameter>...][;base64],<data>`.
 */
class DataURI(val mimeType: String, val data: ByteArray) {

    companion object {
        private const val SCHEME = "data:"
        private const val DEFAULT_MIME_TYPE = "text/plain"

        /**
         * Null when [uri] is null, not a data URI, or its data cannot be decoded. Parameters other
         * than base64 (such as charset) are dropped from [mimeType]; data without base64 is
         * percent-decoded as UTF-8.
         */
        fun parse(uri: String?): DataURI? {
            if (uri == null || !uri.startsWith(SCHEME, ignoreCase = true)) return null
            val comma = uri.indexOf(',')
            if (comma < 0) return null
            val header = uri.substring(SCHEME.length, comma).split(';')
            val isBase64 = header.drop(1).any { it.trim().equals("base64", ignoreCase = true) }
            val mimeType = header.first().trim().ifEmpty { DEFAULT_MIME_TYPE }
            val payload = uri.substring(comma + 1)
            return try {
                val data = if (isBase64) {
                    Base64.getDecoder().decode(payload.filterNot { it.isWhitespace() })
                } else {
                    URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").toByteArray(Charsets.UTF_8)
                }
                DataURI(mimeType, data)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
