package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientStoreSession

/**
 * Runs [body] in the thread's open session (left open and unflushed), or else in a new session
 * that is flushed when [body] succeeds, dropped when it fails, and closed in both cases.
 */
fun <T> legacyTransactional(body: (TransientStoreSession) -> T): T {
    val store = SpringStoreContainer.store
    val current = store.threadSession
    if (current != null && current.isOpened) {
        return body(current)
    }
    val session = store.beginSession()
    try {
        val result = body(session)
        session.flush()
        return result
    } finally {
        if (session.isOpened) session.abort()
    }
}
