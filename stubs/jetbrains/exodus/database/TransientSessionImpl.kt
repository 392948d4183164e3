// Stand-in for the embedded database's session (not available from a registry): a transaction on
// the persistent store, bound to the thread that began it.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.StoreTransaction

internal class TransientSessionImpl(private val transientStore: TransientEntityStoreImpl) :
    StoreTransaction(persistentStoreOf(transientStore)), TransientStoreSession {

    @Volatile
    private var opened = true

    init {
        val existing = StoreTransaction.current.get() as? TransientSessionImpl
        check(existing == null || !existing.opened) { "A session is already open on this thread" }
        StoreTransaction.current.set(this)
    }

    override fun isOpened() = opened

    override fun isActive() = opened

    override fun hasChanges() = opened && changes.isNotEmpty()

    override fun getStore(): TransientEntityStore = transientStore

    override fun flush() {
        checkOpened()
        val committed = store.commit(this)
        if (committed.isNotEmpty()) {
            val metaData = transientStore.modelMetaData
            transientStore.eventsMultiplexer?.fire(store, committed) { metaData?.getTypeHierarchy(it) ?: listOf(it) }
        }
    }

    override fun revert() {
        checkOpened()
        changes.clear()
    }

    /** Drops unflushed changes and closes the session; a closed session stays closed. */
    override fun abort() {
        changes.clear()
        opened = false
        if (StoreTransaction.current.get() === this) StoreTransaction.current.remove()
    }

    private fun checkOpened() = check(opened) { "Session is closed" }

    companion object {
        private fun persistentStoreOf(store: TransientEntityStoreImpl) = store.persistentStore as? PersistentEntityStoreImpl
            ?: throw IllegalStateException("Transient store has no PersistentEntityStoreImpl set")

        /** The open session of the current thread, whichever store it belongs to. */
        fun currentSession(): TransientSessionImpl? = (StoreTransaction.current.get() as? TransientSessionImpl)?.takeIf { it.opened }

        @JvmStatic
        fun threadSession(store: TransientEntityStoreImpl): TransientStoreSession? = currentSession()?.takeIf { it.transientStore === store }

        @JvmStatic
        fun deleteEntityType(store: TransientEntityStoreImpl, entityTypeName: String) {
            val open = threadSession(store) as TransientSessionImpl?
            val session = open ?: TransientSessionImpl(store)
            try {
                val persistent = session.store
                persistent.entitiesOfType(session, entityTypeName)
                    .forEach { if (persistent.exists(session, it)) persistent.delete(session, it) }
                if (open == null) session.flush()
            } finally {
                if (open == null) session.abort()
            }
        }
    }
}
