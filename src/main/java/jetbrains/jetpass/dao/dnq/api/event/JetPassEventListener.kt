package jetbrains.jetpass.dao.dnq.api.event

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Started at startup. The listeners of this server register themselves on the events multiplexer
 * (e.g. BackupCronExpressionUpdateSubscriber), so this bean has no subscriptions of its own.
 */
@Component("jetPassEventListener")
@Scope("local")
open class JetPassEventListener {
    open fun startListen() {
    }
}
