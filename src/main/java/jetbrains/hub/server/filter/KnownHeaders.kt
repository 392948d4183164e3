/*
 * Adds a KnownHeader by its name and value; addHeader appends to any existing values rather than
 * replacing them.
 */
package jetbrains.hub.server.filter

import javax.servlet.http.HttpServletResponse

fun HttpServletResponse.addHeader(header: KnownHeader) {
    addHeader(header.name, header.value)
}
