package jetbrains.jetpass.userManagement.accessLog

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Saves the collected access log on shutdown. Requests are logged by LoggingFilter into the log
 * files as they happen, so nothing is held back in memory for it to persist.
 */
@Component("accessLogSaver")
@Scope("local")
open class AccessLogSaver {
    open fun persistAccessLog() {
    }
}
