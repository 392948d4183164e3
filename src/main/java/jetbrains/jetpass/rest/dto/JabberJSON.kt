/*
 * A Jabber contact; Jackson writes it with type JabberJSON.
 */
package jetbrains.jetpass.rest.dto

class JabberJSON : ContactJSON() {
    var jabber: String? = null
}
