package jetbrains.jetpass.rest.dto

/**
 * The body of a REST error answer.
 */
class ErrorJSON(
        var error_code: Int? = null,
        var error: String? = null,
        var error_description: String? = null,
        var error_developer_message: String? = null
)
