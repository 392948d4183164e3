/*
 * Tests startup services of the running application through its Spring beans, the stored XdRoots
 * settings and the Quartz scheduler: login throttling, scheduled backups, the daily update check
 * and the legacy dashboard import. All tests use the one server and database that TestHub keeps
 * for the JVM, so the throttling and backup tests save what they change and write it back in
 * finally. Work that needs the application, such as bean lookups, root calls and transactions,
 * goes through TestHub.inApp, and effects of background jobs are polled with waitFor.
 */
package jetbrains.hub.server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import jetbrains.hub.server.TestHub.bean
import jetbrains.hub.server.TestHub.inApp
import jetbrains.hub.server.TestHub.transaction
import jetbrains.hub.server.TestHub.waitFor
import jetbrains.hub.server.TestHub.withProperties
import jetbrains.hub.server.cron.HostedAwareHubScheduler
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.hub.server.cron.backup.RegularBackupJob
import jetbrains.hub.server.cron.update.CheckForUpdateJob
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.throttling.ThrottlingInitializer
import jetbrains.jetpass.dao.dnq.api.settings.UpdateCheckerServiceImpl
import jetbrains.jetpass.dao.dnq.api.settings.XdUpdateCheck
import jetbrains.jetpass.dao.dnq.throttling.UsernameRateLimiter
import jetbrains.jetpass.dashboard.bulkimport.exports.DashboardExporter
import jetbrains.jetpass.dashboard.bulkimport.exports.XdDashboard
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.quartz.CronTrigger
import org.quartz.Scheduler
import org.quartz.impl.matchers.GroupMatcher
import webr.framework.controller.BaseApplication

/** The services the servlet starts, run as beans of the started application. */
class StartupServicesTest {
    /**
     * A getter, not a stored value: each read asks the application TestHub currently runs for its
     * servlet context, which is also half of the key of HubScheduler.jobKeys.
     */
    private val ctx get() = inApp { BaseApplication.getServletContext() }

    @Test
    fun `throttling parameters are stored and reach the limiter, later stored changes through the listener`() {
        val limiter = bean<UsernameRateLimiter>()
        // Limiter values that the properties below change, kept to be put back in finally.
        val old = listOf(limiter.maxKeyMapSize, limiter.maxFailuresPerKey, limiter.cooldownValue)
        val oldPeriod = limiter.cooldownPeriodMillis
        val oldEnabled = transaction { XdRoots.throttlingSettings.enabled }
        // Common prefix of the throttling system properties.
        val p = "jetbrains.hub.login.throttling."
        try {
            // The white list holds one entry that is not a valid IPv4 address, since 300 exceeds
            // an octet, and one entry after a space; the cooldown period of 0 is expected to be
            // refused, as the log checks below show.
            withProperties(p + "enabled" to "true", p + "white.list" to "10.9.8.7,300.1.1.1, 10.9.8.5",
                    p + "max.of.tracking.keys" to "50", p + "max.of.failures.per.key" to "3",
                    p + "cooldown.value.per.period" to "2", p + "cooldown.period.in.seconds" to "0") {
                // The initializer runs inside the application under the root principal while these
                // properties are set; withProperties restores them afterwards, so the checks below
                // see only what was stored and given to the limiter.
                inApp { bean<HubPrincipalManager>().runAsRoot { bean<ThrottlingInitializer>().initialize(HubConfigurationParameters()) } }
            }
            assertTrue(transaction { XdRoots.throttlingSettings.enabled })
            val trusted = transaction { XdRoots.throttlingSettings.trustedKeys }
            assertTrue(trusted.containsAll(listOf("10.9.8.7", "10.9.8.5")))
            // The invalid address must be dropped while the valid ones, including the one after a
            // space, are kept.
            assertFalse(trusted.any { "300" in it })
            assertTrue(limiter.isEnabled && limiter.isWhiteListed("10.9.8.7") && limiter.isWhiteListed("10.9.8.5"))
            assertEquals(listOf(50, 3, 2), listOf(limiter.maxKeyMapSize, limiter.maxFailuresPerKey, limiter.cooldownValue))
            // The period stays as it was, matching the logged refusal of the 0 value.
            assertEquals(oldPeriod, limiter.cooldownPeriodMillis)
            val log = TestHub.log()
            assertTrue("Can't add 300.1.1.1 to the white list" in log)
            assertTrue("Can't update the cooldown period for the login throttler" in log)

            // With max.of.failures.per.key at 3, three failures for the same key and address block
            // that address, while the white-listed address stays allowed for the same key.
            repeat(3) { limiter.registerFailure("svc-throttled", "10.0.0.1") }
            assertFalse(limiter.isAllowed("svc-throttled", "10.0.0.1"))
            assertTrue(limiter.isAllowed("svc-throttled", "10.9.8.7"))
            limiter.registerSuccess("svc-throttled")

            // Written straight to the stored settings with no initializer call, so the limiter
            // following the change shows the listener path of the test name.
            transaction { XdRoots.throttlingSettings.apply { enabled = false; trust("10.9.8.6") } }
            assertFalse(limiter.isEnabled)
            assertTrue(limiter.isWhiteListed("10.9.8.6"))
        } finally {
            // Only the enabled flag and the three changed limiter values are put back; the
            // cooldown period was shown unchanged above.
            transaction { XdRoots.throttlingSettings.enabled = oldEnabled }
            limiter.maxKeyMapSize = old[0]; limiter.maxFailuresPerKey = old[1]; limiter.cooldownValue = old[2]
        }
    }

    @Test
    fun `the stored backup cron schedules the backup job, archives are rotated, blank or hosted unschedule it`() {
        // The Quartz scheduler bean is looked up by name.
        val q = bean<Scheduler>("quartzScheduler")
        // HubScheduler.jobKeys is keyed by the pair of servlet context and job class; its entry is
        // null while the job is not scheduled.
        val key = ctx to RegularBackupJob::class
        // All jobs in the backup job's group, so the checks can prove there is exactly one or
        // none.
        fun jobs() = q.getJobKeys(GroupMatcher.jobGroupEquals("RegularBackupJob"))
        // Storing a cron expression is enough to reschedule the job; no explicit call follows it.
        fun cron(c: String) = transaction { XdRoots.backupSettings.cronExpression = c }
        val folder = File(TestHub.root, "svc-backups")
        val old = transaction { XdRoots.backupSettings.let { Triple(it.cronExpression, it.countToKeep, it.location) } }
        try {
            // In Quartz, 0/1 in the seconds field fires every second, and countToKeep = 2 should
            // leave two archives in the folder.
            transaction { XdRoots.backupSettings.apply { countToKeep = 2; location = folder.path; cronExpression = "0/1 * * * * ?" } }
            assertEquals(setOf(HubScheduler.jobKeys[key]), jobs())
            val seen = mutableSetOf<String>()
            // seen collects every archive name ever listed; once three distinct names have
            // appeared while only two are on disk, an older one has been deleted. For example,
            // after the third run the folder may hold the second and third archives while seen
            // holds all three.
            waitFor("three archives, two kept") {
                val names = folder.list { _, n -> n.endsWith(".zip") }.orEmpty()
                seen += names
                seen.size >= 3 && names.size == 2
            }
            assertTrue(seen.all { it.startsWith("hub-backup-") })

            // The hosted property is set only while this scheduler is constructed, and it wraps
            // the same Quartz scheduler q.
            val hosted = withProperties("jetbrains.jetpass.hosted" to "true") { HostedAwareHubScheduler(q) }
            // Rescheduling through the hosted scheduler removes the job and its jobKeys entry
            // instead of scheduling it.
            inApp { RegularBackupJob.reschedule(hosted, ctx) }
            assertNull(HubScheduler.jobKeys[key])
            assertTrue(jobs().isEmpty())

            // The next stored cron schedules the job again with one trigger carrying exactly this
            // expression, so the hosted scheduler affected only the explicit reschedule above.
            cron("0 0 3 * * ?")
            assertEquals("0 0 3 * * ?", (q.getTriggersOfJob(HubScheduler.jobKeys[key]).single() as CronTrigger).cronExpression)
            assertEquals(1, jobs().size)
            // A blank expression counts as no schedule: the job and its key are removed.
            cron("  ")
            assertNull(HubScheduler.jobKeys[key])
            assertTrue(jobs().isEmpty())
        } finally {
            transaction { XdRoots.backupSettings.apply { countToKeep = old.second; location = old.third; cronExpression = old.first } }
        }
    }

    @Test
    fun `the daily update job stores the version read from the update URL, once a day and not when disabled`() {
        val q = bean<Scheduler>("quartzScheduler")
        // The update job is registered at startup, so its key must exist; its single trigger fires
        // daily at 23:00:00.
        val jobKey = HubScheduler.jobKeys[ctx to CheckForUpdateJob::class]!!
        assertEquals("0 0 23 * * ?", (q.getTriggersOfJob(jobKey).single() as CronTrigger).cronExpression)

        // The reply body of the local update URL; it is a var read on each request, so reassigning
        // it changes the next answer. The job must store 9.9.9-svc from it, so surrounding blank
        // lines, spaces and the later line are expected to be ignored.
        var answer = "\n  9.9.9-svc\nrest\n"
        // Port 0 lets the JDK's HttpServer bind a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v") { ex -> answer.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        val checker = bean<UpdateCheckerServiceImpl>()
        val latest = { transaction { XdUpdateCheck.findOrNull()?.latestVersion } }
        try {
            withProperties(UpdateCheckerServiceImpl.UPDATES_URL_PROPERTY to "http://127.0.0.1:${server.address.port}/v") {
                // Without a stored check record an update check is required, unless checks are
                // disabled by the property in the next line.
                transaction { XdUpdateCheck.findOrNull()?.delete() }
                withProperties("jetbrains.hub.disable.checks.for.updates" to "true") { assertFalse(inApp { checker.isUpdateCheckRequired }) }
                assertTrue(inApp { checker.isUpdateCheckRequired })

                // Runs the job now instead of waiting for 23:00; it runs on a Quartz thread, so
                // the stored version is polled.
                q.triggerJob(jobKey)
                waitFor("the job's check") { latest() == "9.9.9-svc" }
                // A check just stored makes another one not required, the once a day rule of the
                // test name.
                assertFalse(inApp { checker.isUpdateCheckRequired })

                // A blank answer: check returns null and the version stored before stays.
                answer = " \n"
                assertNull(inApp { checker.check() })
                assertEquals("9.9.9-svc", latest())
            }
            // Still not required after the update URL property is restored.
            assertFalse(inApp { checker.isUpdateCheckRequired })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `legacy dashboards are imported once, again only when forced, then obsolete services are removed`() {
        // The user owns a.json; the service's uuid goes into the services file so that
        // removeObsoleteServices can remove it.
        val serviceId = transaction {
            XdUser.new { login = "svcdash" }
            XdService.new { name = "svc-legacy-dashboards" }.uuid
        }
        val dir = File(TestHub.root, "svc-dashboards").apply { mkdirs() }
        // Four cases: a named dashboard with a known owner and data, a named one whose owner does
        // not exist, one with no name and one that is not JSON. Only the first two are expected to
        // be imported, the second with no owner and no data.
        File(dir, "a.json").writeText("""{"name": "Alpha", "owner": "svcdash", "data": {"w": [1]}}""")
        File(dir, "b.json").writeText("""{"name": "Beta", "owner": "no-such-svc-user"}""")
        File(dir, "c.json").writeText("""{"data": {}}""")
        File(dir, "d.json").writeText("not json")
        File(dir, DashboardExporter.SERVICES_FILE).writeText("$serviceId\n")
        val exporter = bean<DashboardExporter>()
        // Runs the import as root inside the application and returns every imported dashboard as
        // name/owner login/data, sorted, so the order of the files does not matter.
        fun export(force: Boolean): List<String> {
            inApp { bean<HubPrincipalManager>().runAsRoot { exporter.exportFrom(dir.path, force, 1) } }
            return transaction {
                XdDashboard.query(XdDashboard::imported eq true).toList().map { "${it.name}/${it.owner?.login}/${it.data}" }.sorted()
            }
        }
        // The data object is stored as compact JSON, and an owner that is not found gives a null
        // owner rather than skipping the file.
        assertEquals(listOf("Alpha/svcdash/{\"w\":[1]}", "Beta/null/null"), export(false))
        File(dir, "e.json").writeText("""{"name": "Epsilon"}""")
        // A file added after the first import is ignored unless the import is forced.
        assertEquals(listOf("Alpha/svcdash/{\"w\":[1]}", "Beta/null/null"), export(false))
        // A forced import adds Epsilon and keeps Alpha and Beta once each, not duplicated.
        assertEquals(listOf("Alpha/svcdash/{\"w\":[1]}", "Beta/null/null", "Epsilon/null/null"), export(true))

        // The service listed in the services file is deleted.
        inApp { bean<HubPrincipalManager>().runAsRoot { exporter.removeObsoleteServices() } }
        assertTrue(transaction { XdService.query(XdService::uuid eq serviceId).isEmpty() })
    }
}
