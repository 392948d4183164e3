// Stand-in for the embedded database's transient store API (not available from a registry). Java,
// so that Kotlin callers can use both store.threadSession and getPersistentStore().
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.EntityStore;

public interface TransientEntityStore {
    /** The session open on the current thread, or null. */
    TransientStoreSession getThreadSession();

    /** Opens a session and binds it to the current thread. */
    TransientStoreSession beginSession();

    EntityStore getPersistentStore();

    /** Deletes every entity of that type (in the thread's session, else in a session of its own). */
    void deleteEntityTypeRefactoring(String entityTypeName);
}
