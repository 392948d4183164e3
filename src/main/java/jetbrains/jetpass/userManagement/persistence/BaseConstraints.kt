package jetbrains.jetpass.userManagement.persistence

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Entity constraints, fetched (all beans of this type) at startup so they are in place before
 * requests are served.
 */
@Component("baseConstraints")
@Scope("local")
open class BaseConstraints
