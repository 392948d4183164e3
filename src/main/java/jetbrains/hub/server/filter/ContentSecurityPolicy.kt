/*
 * Builds a Content-Security-Policy header holding a frame-ancestors directive, either from a list
 * of origins or as the single 'self' source that FrameAncestors.self() creates.
 */
package jetbrains.hub.server.filter

sealed class ContentSecurityPolicy : KnownHeader() {
    override val name: String get() = "Content-Security-Policy"

    class FrameAncestors private constructor(
        val allowedOrigins: List<String>,
        val allowSelf: Boolean
    ) : ContentSecurityPolicy() {

        constructor(allowedOrigins: List<String>) : this(allowedOrigins, false)

        override val value: String get() {
            val originsList = if (allowSelf) {
                "'self'"
            } else {
                allowedOrigins.asSequence().joinToString(" ")
            }
            return "frame-ancestors $originsList"
        }

        companion object {

            fun self() : FrameAncestors {
                return FrameAncestors(emptyList(), true)
            }

        }

    }
}
