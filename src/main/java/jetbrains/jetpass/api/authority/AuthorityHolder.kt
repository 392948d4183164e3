package jetbrains.jetpass.api.authority

/**
 * Someone the server acts for: a user, or a service such as the root service that runAsRoot uses.
 * The id is the holder's entity uuid, so it resolves back to the stored user or service.
 */
interface AuthorityHolder {
    fun getId(): String
}
