// Stand-in for the embedded database's session utilities (not available from a registry).
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientSessionImpl
import jetbrains.exodus.database.TransientStoreSession

object DnqUtils {
    /** The session open on the current thread; an error when there is none. */
    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession =
        TransientSessionImpl.currentSession() ?: throw IllegalStateException("No session is open on the current thread")
}
