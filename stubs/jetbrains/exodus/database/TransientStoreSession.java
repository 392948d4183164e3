// Stand-in for the embedded database's session API (not available from a registry). Java, so that
// Kotlin callers can use both getStore() and the isOpened property form.
package jetbrains.exodus.database;

/**
 * A session bound to the thread that began it. Its changes stay private until flush(), which
 * commits them as one log record and keeps the session open; revert() drops them; abort() drops
 * them and closes the session.
 */
public interface TransientStoreSession {
    boolean isOpened();

    void flush();

    void abort();

    void revert();

    boolean hasChanges();

    TransientEntityStore getStore();
}
