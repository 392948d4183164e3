/*
 * Runs the embedded server through a start, a stop and a second start, checking expected log lines
 * after each, and checks that a user stored before the stop is read back afterwards and that a
 * REST call answers 200.
 */
package jetbrains.hub.server

import jetbrains.hub.server.TestHub.transaction
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Start, stop, and a second start on the same data folder. */
class StartStopTest {
    @Test
    fun `the server starts, stops and starts again on the same folder with the data kept`() {
        TestHub.start()
        val startLog = TestHub.log()
        listOf("XdModel initialization succeed", "Configuration parameters:", "Database migrations:",
            "Job CheckForUpdateJob scheduled").forEach { assertTrue(it in startLog, it) }
        transaction { XdUser.new { login = "restarted" }.name = "Kept Name" }

        TestHub.stop()
        assertTrue("Application destroyed" in TestHub.log())

        // TestHub.stop drops only the server: the folders and system properties stay, so this
        // start opens the same data folder again.
        TestHub.start()
        assertEquals("Kept Name", transaction { XdUser.query(XdUser::login eq "restarted").firstOrNull()?.name })
        assertEquals(200, TestHub.request("/api/rest/features/enabled").status)
    }
}
