/*
 * A user as an authority holder; its id resolves to the stored user.
 */
package jetbrains.jetpass.api.authority

interface User : AuthorityHolder {
    override fun getId(): String
}
