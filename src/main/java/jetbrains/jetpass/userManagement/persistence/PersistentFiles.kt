package jetbrains.jetpass.userManagement.persistence

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdPersistentFile

/**
 * Stores the data URI's content as a new file entity.
 */
fun DataURI.toPersistentFile(): XdPersistentFile {
    val dataURI = this
    return XdPersistentFile.new {
        mimeType = dataURI.mimeType
        content = dataURI.data
    }
}
