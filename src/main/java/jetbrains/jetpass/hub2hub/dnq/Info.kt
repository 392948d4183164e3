package jetbrains.jetpass.hub2hub.dnq

/**
 * Raw property names of user data, and reading of values stored by older versions.
 */
object Info {
    const val BANNED = "banned"

    /**
     * The Boolean that a stored value stands for: Booleans as they are, "true"/"false" in any case,
     * numbers as non-zero; null for anything else.
     */
    fun toBoolean(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is String -> when (value.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> value.trim().toLongOrNull()?.let { it != 0L }
        }
        is Number -> value.toLong() != 0L
        else -> null
    }
}
