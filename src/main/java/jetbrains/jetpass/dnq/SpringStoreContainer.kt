package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.bean

/** The transient store of the current servlet context (a "local" bean, so looked up on every read). */
object SpringStoreContainer {
    val store: TransientEntityStore by bean("transientEntityStore", isReal = false)
}
