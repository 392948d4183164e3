/*
 * Exercises the embedded entity store on a per-test temporary directory and, for the metrics test,
 * the running application's own data directory. atDir points JetPassMainApp.DATABASE_PATH at that
 * directory for one call and restores it afterwards. inStore builds the environment through
 * EnvironmentFactory under atDir and wraps it in a transient store session. It flushes only when
 * the body returns, and always aborts the session and closes the store. Assertions read the raw
 * log file bytes to see what was written in plain text.
 */
package jetbrains.hub.server

import java.io.File
import javax.servlet.ServletContextEvent
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.log.Log
import jetbrains.hub.server.TestHub.transaction
import jetbrains.hub.server.TestHub.withProperties
import jetbrains.hub.server.listener.MigrationServletContextListener
import jetbrains.jetpass.hub2hub.store.HubTransientEntityStoreImpl
import jetbrains.jetpass.server.main.EnvironmentFactory
import jetbrains.jetpass.server.main.MetricsFactory
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import org.eclipse.jetty.servlet.ServletContextHandler
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The embedded database as the program uses it: recovery, encryption and figures. */
class DatabaseTest {
    @TempDir
    lateinit var dir: File
    /**
     * A getter, so the path is built from dir after JUnit has injected it.
     */
    private val log get() = File(dir, Log.FILE_NAME)

    /** Runs [body] with JetPassMainApp.DATABASE_PATH naming [dir], as the factory reads it first. */
    private fun <T> atDir(body: () -> T): T {
        // getAndSet returns the previous path, which finally puts back even when body throws.
        val old = JetPassMainApp.DATABASE_PATH.getAndSet(dir.path)
        try {
            return body()
        } finally {
            JetPassMainApp.DATABASE_PATH.set(old)
        }
    }

    /** Opens the store on [dir] as EnvironmentFactory builds the application's, runs [body] in a session, closes it. */
    private fun <T> inStore(body: () -> T): T {
        TestHub.start()
        // The environment is created while DATABASE_PATH names dir, so the store "jetPassServerDb"
        // lives in the temporary directory, not the application's.
        val store = PersistentEntityStoreImpl(atDir { EnvironmentFactory().createEnvironment(null) }, "jetPassServerDb")
        val session = HubTransientEntityStoreImpl().apply { persistentStore = store }.beginSession()
        try {
            // Flushes only after body returns normally; if body throws nothing is flushed, and
            // abort then ends the session in both cases.
            return body().also { session.flush() }
        } finally {
            session.abort()
            store.close()
        }
    }

    /**
     * Sorted so that comparisons do not depend on the order the store returns users in.
     */
    private fun logins() = inStore { XdUser.all().toList().map { it.login }.sorted() }

    /**
     * ISO_8859_1 maps each byte to exactly one character, so binary log bytes turn into searchable
     * text without decoding errors.
     */
    private fun logText() = String(log.readBytes(), Charsets.ISO_8859_1)

    @Test
    fun `a torn log tail is cut back before startup with the data before it kept, a clean log is left alone`() {
        inStore { XdUser.new { login = "torn-1" }; XdUser.new { login = "torn-2" } }
        // Without cipher parameters, logins are stored in plain text in the log.
        assertTrue("torn-1" in logText())
        val clean = log.readBytes()
        val event = ServletContextEvent(ServletContextHandler().servletContext)
        atDir { MigrationServletContextListener().contextInitialized(event) }
        // On a log that ends with complete data, the listener leaves every byte unchanged.
        assertArrayEquals(clean, log.readBytes())

        // The appended bytes do not complete a record, so the listener must cut the file back to
        // its clean length and report that address.
        log.appendBytes(byteArrayOf(0, 0, 0, 40, 1, 2, 3))
        atDir { MigrationServletContextListener().contextInitialized(event) }
        assertEquals(clean.size.toLong(), log.length())
        assertTrue("Restore database high-address to: ${clean.size}" in TestHub.log())
        // The users written before the cut tail are still readable after it.
        assertEquals(listOf("torn-1", "torn-2"), logins())
    }

    @Test
    fun `with the cipher parameters the log holds no plain text and the same key reads it`() {
        val key = "jetbrains.hub.exodus.cipher"
        // A stream cipher provider class, a 64-character key (16 characters repeated four times)
        // and a basic IV. All three must be set again to read the data back.
        val cipher = arrayOf(
            "${key}Id" to "jetbrains.exodus.crypto.streamciphers.ChaChaStreamCipherProvider",
            "${key}Key" to "0123456789abcdef".repeat(4),
            "${key}BasicIV" to "314159265358979"
        )
        withProperties(*cipher) { inStore { XdUser.new { login = "cipher-login" } } }
        assertFalse("cipher-login" in logText())
        // Neither the login nor the entity type name can be found in the encrypted log.
        assertFalse("User" in logText())
        assertEquals(listOf("cipher-login"), withProperties(*cipher) { logins() })
    }

    @Test
    fun `database figures come from the live store and its log, memory figures from the JVM`() {
        val factory = TestHub.bean<MetricsFactory>("metricsFactory")
        val db = factory.databaseMetrics
        // Compared as canonical files so that relative paths or links to the same directory still
        // match.
        assertEquals(TestHub.dataDir.canonicalFile, File(db.getLocation()).canonicalFile)
        val transactions = db.getTransactionsCount()
        val blobs = db.getBlobsSize()
        // The non-ASCII character makes the UTF-8 byte count 28 for 27 characters, so the blob
        // size check depends on bytes, not length.
        val uris = "https://db.example.com/cb?ü"
        transaction { XdService.new { name = "db-service"; redirectUrisText = uris } }
        assertTrue(db.getTransactionsCount() > transactions)
        // A positive rate right after a committed transaction shows it is computed from the live
        // store.
        assertTrue(db.getTransactionsPerSecond() > 0)
        assertEquals(blobs + uris.toByteArray().size, db.getBlobsSize())
        // The reported data size is the current length of the log file in the application's data
        // directory.
        assertEquals(File(TestHub.dataDir, Log.FILE_NAME).length(), db.getDataSize())

        val memory = factory.getMemoryMetrics()
        // Used memory must be at least 1 and at most the allocated amount, which in turn must not
        // exceed the available amount.
        assertTrue(memory.getUsed() in 1..memory.getAllocated())
        assertTrue(memory.getAllocated() <= memory.getAvailable())
    }
}
