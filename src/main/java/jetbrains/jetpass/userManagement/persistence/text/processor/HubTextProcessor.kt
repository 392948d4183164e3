package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.spring.bean

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Text processing of entity texts, started at startup. No entity of this server carries processed
 * text, so starting it has nothing to subscribe to.
 */
@Component("hubTextProcessor")
@Scope("local")
open class HubTextProcessor {
    open fun startListen() {
    }

    companion object {
        private val instance: HubTextProcessor by bean(isReal = false)

        fun get(): HubTextProcessor = instance
    }
}
