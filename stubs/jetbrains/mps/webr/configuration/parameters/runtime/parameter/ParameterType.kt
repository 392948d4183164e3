// Stand-in for the web framework's configuration parameter types (not available from a registry): the
// value types and how a raw text value converts to them.
package jetbrains.mps.webr.configuration.parameters.runtime.parameter

enum class ParameterType {
    STRING {
        override fun parse(text: String): Any = text
    },
    BOOLEAN {
        override fun parse(text: String): Any? = when (text.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
    },
    INT {
        override fun parse(text: String): Any? = text.trim().toIntOrNull()
    },
    LONG {
        override fun parse(text: String): Any? = text.trim().toLongOrNull()
    };

    /** The value of the text in this type, or null when it does not parse. */
    abstract fun parse(text: String): Any?
}
