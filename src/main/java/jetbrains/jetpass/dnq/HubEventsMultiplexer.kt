package jetbrains.jetpass.dnq

import jetbrains.exodus.entitystore.EventsMultiplexer
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/** The entity events of the current servlet context's store; the only EventsMultiplexer bean. */
@Component("eventsMultiplexer")
@Scope("local")
open class HubEventsMultiplexer : EventsMultiplexer()
