package jetbrains.jetpass.userManagement.persistence

import java.net.URI

object UriConcatenator {
    /**
     * The path appended to the base URL ("./" or "/" at its start, and "/" at the base's end, do
     * not double the slash). An absolute path, or a null base, gives the path itself.
     */
    fun concat(base: String?, path: String): URI {
        val uri = URI.create(path)
        if (base == null || uri.isAbsolute) {
            return uri
        }
        return URI.create(base.trimEnd('/') + "/" + path.removePrefix("./").trimStart('/'))
    }
}
