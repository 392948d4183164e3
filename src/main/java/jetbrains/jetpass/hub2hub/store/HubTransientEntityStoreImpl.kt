package jetbrains.jetpass.hub2hub.store

import jetbrains.exodus.database.TransientEntityStoreImpl

/** The hub's transient store bean ("transientEntityStore"), over the persistent entity store. */
open class HubTransientEntityStoreImpl : TransientEntityStoreImpl()
