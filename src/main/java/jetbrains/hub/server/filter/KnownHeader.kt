/*
 * Sealed base for response headers that pair a fixed name with a computed value.
 */
package jetbrains.hub.server.filter

sealed class KnownHeader {
    abstract val name: String
    abstract val value: String
}
