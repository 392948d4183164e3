package jetbrains.jetpass.api.security

/**
 * A permission definition: what an operation on a kind of entity needs.
 */
interface Permission {
    val key: String
    val name: String
    val description: String
    val entityType: String
    val operation: String

    /**
     * Global permissions apply everywhere; the others within a project.
     */
    val isGlobal: Boolean
}
