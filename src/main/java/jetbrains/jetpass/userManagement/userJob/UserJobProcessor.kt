package jetbrains.jetpass.userManagement.userJob

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Background jobs started for users, torn down on shutdown. This server starts no such jobs, so
 * there is nothing to stop.
 */
@Component("userJobProcessor")
@Scope("local")
open class UserJobProcessor {
    open fun tearDown() {
    }
}
