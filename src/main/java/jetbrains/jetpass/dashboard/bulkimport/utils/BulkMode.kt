package jetbrains.jetpass.dashboard.bulkimport.utils

import jetbrains.exodus.entitystore.PersistentEntityStore

/** Runs a large import with the database's GC suspended, resuming it afterwards even on failure. */
fun <T> PersistentEntityStore.executeInBulkMode(body: () -> T): T {
    environment.suspendGC()
    try {
        return body()
    } finally {
        environment.resumeGC()
    }
}
