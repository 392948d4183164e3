package jetbrains.jetpass.dao.dnq.api

/**
 * Limits for uploaded widget archives, set from the configuration parameters
 * jetbrains.hub.widgets.archive.max.size, ...max.entries and ...entry.max.size.
 */
class JetPassWidgetDAO {
    /** Max size of a widget zip archive, in bytes. */
    @Volatile
    var MAX_ARCHIVE_FILE_SIZE: Long = 10L * 1024 * 1024

    /** Max number of entries in a widget archive. */
    @Volatile
    var MAX_ARCHIVE_FILE_NUMBER: Int = 1000

    /** Max size of one entry of a widget archive once uncompressed, in bytes. */
    @Volatile
    var MAX_UNCOMPRESSED_FILE_SIZE: Long = 10L * 1024 * 1024
}
