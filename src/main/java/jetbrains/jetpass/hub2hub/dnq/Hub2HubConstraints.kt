package jetbrains.jetpass.hub2hub.dnq

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Constraints of hub-to-hub synchronisation, fetched at startup. This server does not synchronise
 * with other hubs, so none are registered.
 */
@Component("hub2HubConstraints")
@Scope("local")
open class Hub2HubConstraints
