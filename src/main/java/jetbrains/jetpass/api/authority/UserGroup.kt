/*
 * A group found by its id; it is not an authority holder.
 */
package jetbrains.jetpass.api.authority

interface UserGroup {
    fun getId(): String
}
