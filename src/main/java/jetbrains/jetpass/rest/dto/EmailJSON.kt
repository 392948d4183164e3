/*
 * An e-mail contact; Jackson writes it with type EmailJSON.
 */
package jetbrains.jetpass.rest.dto

class EmailJSON : ContactJSON() {
    var email: String? = null
}
