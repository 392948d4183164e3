package jetbrains.jetpass.dao.dnq.api.settings

/**
 * Log categories switched to verbose logging at run time. An entry "category" turns the category to
 * DEBUG, "category:trace" to TRACE; an empty list restores the configured levels.
 */
interface LogFileService {
    var debugCategories: List<String>
}
