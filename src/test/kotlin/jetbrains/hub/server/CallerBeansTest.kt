/*
 * Drives a running test server through its REST endpoints and through beans called in process,
 * then checks the visible effects: lines in the performance log files, avatar redirects and URLs,
 * the principal stack, JMX counters, logger and appender levels, and the SMTP SSL context. `inApp`
 * wraps bean calls that need the application context, and `transaction` wraps entity reads and
 * writes. Tests that change global state (the performance switch, debug categories, the SMTP key,
 * a system property) undo it in `finally` blocks, so the other tests still see the default state.
 */
package jetbrains.hub.server

import java.io.File
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import jetbrains.hub.server.TestHub.bean
import jetbrains.hub.server.TestHub.inApp
import jetbrains.hub.server.TestHub.request
import jetbrains.hub.server.TestHub.transaction
import jetbrains.hub.server.TestHub.waitFor
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import jetbrains.hub.server.maintenance.performance.PerformanceMonitor
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.auth.module.dnq.metrics.AuthMetrics
import jetbrains.jetpass.dao.dnq.api.settings.LogFileService
import jetbrains.jetpass.notification.SMTPSSLContextFactory
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean as springBean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSSLKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory
import kotlinx.dnq.query.toList
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.filter.AbstractFilterable
import org.apache.logging.log4j.core.filter.ThresholdFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.LoggerFactory

/** A resource of this test only: the caller and the URLs that beans give inside a REST request. */
@Path("/tcall")
class CallerProbeResource {
    private val pm by springBean<HubPrincipalManager>()
    private val urls by springBean<HubUrlDAO>()

    /**
     * Answers five values in this order: the caller's id or "-" when there is none, the id that
     * `runAsRoot` acts as, the own-profile URL, a group's URL and a contact verification URL.
     */
    @GET
    @OAuth
    @Produces("application/json")
    fun probe() = listOf(pm.currentPrincipal?.getId() ?: "-", pm.runAsRoot { pm.currentPrincipal!!.getId() }, urls.getUserProfileUrl(null),
        urls.getUserGroupUrl(object : UserGroup { override fun getId() = "g1" }), urls.getVerifyContactURL("c1").toString())
}

/** The performance log and the beans that other parts of the program call. */
class CallerBeansTest {
    /**
     * Loopback base that URLs built on the request's base are compared against.
     */
    private val base get() = "http://127.0.0.1:${TestHub.port}"

    /**
     * Reads every file whose name starts with gftest.log, so rolled files count too.
     */
    private fun perf() = TestHub.perfLogDir.listFiles()!!.filter { it.name.startsWith("gftest.log") }.flatMap { it.readLines() }

    @Test
    fun `performance log has start and finish lines per request, job lines and GC lines, nothing when disabled`() {
        request("/api/rest/features/enabled?tcall=perf")
        // The finish line follows the answer, which the client may read first.
        val lines = { t: String -> perf().filter { it.startsWith("$t\t") && it.endsWith("@GET(anonymous@127.0.0.1) /api/rest/features/enabled?tcall=perf") } }
        waitFor("the finish line") { lines("f").isNotEmpty() }
        // `single` makes sure one request gives exactly one start line and one finish line.
        val (s, f) = listOf("s", "f").map { lines(it).single() }
        // The second tab-separated field is the same on the start line and the finish line.
        assertEquals(s.split("\t")[1], f.split("\t")[1])

        // The job's id and name appear on both lines; the before line carries the first number
        // (1000) and the after line the second (2000).
        PerformanceMonitor.job(4711, "tcall job", 1000L, 2000L) {}
        assertTrue(perf().containsAll(listOf("b\t4711\t1000\ttcall job", "a\t4711\t2000\ttcall job")))

        val gcs = { perf().count { it.startsWith("g\t") && "(System.gc())" in it } }
        val before = gcs()
        // Calls `System.gc()` on each poll until a new GC line with that cause appears.
        waitFor("a GC line") { System.gc(); gcs() > before }

        // A global switch, so it is turned back on in `finally` even if the request throws.
        PerformanceMonitor.ENABLED = false
        try {
            request("/api/rest/features/enabled?tcall=off")
            PerformanceMonitor.job(4712, "tcall off", null, null) {}
        } finally {
            PerformanceMonitor.ENABLED = true
        }
        // Neither the request nor the job wrote any line while the switch was off.
        assertFalse(perf().any { "tcall=off" in it || "tcall off" in it })
    }

    @Test
    fun `urlDAO gives avatars by e-mail, stored avatar or default with an empty gravatar removed first, and URLs on the request's base`() {
        val (plain, stored, empty) = transaction {
            // Index 0 has no profile, index 1 has a stored gravatar with a mixed-case, padded
            // address, and index 2 has one with a blank address.
            listOf("", "Tcall@Example.com ", " ").mapIndexed { i, mail ->
                XdUser.new { login = "tcall-avatar$i"; name = "Zoe $i" }.apply {
                    if (i > 0) profile = XdProfile.new { avatar = XdGravatar.new { email = mail } }
                }.uuid
            }
        }
        val gravatar = "https://www.gravatar.com/avatar/b7b750a619bb16c29c287748f00be7ed"
        val dao = bean<HubUrlDAO>()
        // With a size of 40, a null dpr gives s=80 and a dpr of 1.5 gives 40 × 1.5 = 60.
        assertEquals(listOf("$gravatar?s=80", "$gravatar?s=60"), inApp { listOf(null, 1.5).map { dao.getEmailAvatar("tcall@example.com", 40, it).toString() } })
        val info = inApp { dao.getInfo(stored, 40, 1.5)!! }
        // The stored padded, mixed-case address gives the same URL as the lower-case address
        // above.
        assertEquals("$gravatar?s=60", info.uri.toString())
        assertEquals(transaction { XdBaseUser.resolve(stored)!!.getProfile()!!.getAvatar()!!.entity.getId().toString() }, info.entityId)

        // The avatar endpoint answers with a 307 redirect; the target is in Location.
        fun location(id: String) = request("/api/rest/avatar/$id?size=40&dpr=1.5").also { assertEquals(307, it.status) }.header("Location")
        // A user without a profile gets the default avatar, with the name form-encoded ("Zoe 0"
        // becomes Zoe+0).
        assertEquals("$base/api/rest/avatar/default?username=Zoe+0&size=40&dpr=1.5", location(plain))
        assertEquals("$gravatar?s=60", location(stored))
        assertEquals("$base/api/rest/avatar/default?username=Zoe+2&size=40&dpr=1.5", location(empty))
        // The redirect for the blank gravatar also unlinked it from the profile and deleted it.
        assertTrue(transaction { XdBaseUser.resolve(empty)!!.getProfile()!!.getAvatar() == null && XdGravatar.all().toList().none { it.email == " " } })
        // An unknown id still redirects, but without a username.
        assertEquals("$base/api/rest/avatar/default?size=40&dpr=1.5", location("no-such-user"))

        val root = inApp { bean<JetPassMainApp>("jetPass").defaultService.getId() }
        // The request carries no token, so the caller is "-"; `runAsRoot` reports the default
        // service's id.
        assertEquals("[\"-\",\"$root\",\"$base/users/me\",\"$base/groups/g1\",\"$base/api/rest/verifyContact/c1\"]", request("/api/rest/tcall").body)
    }

    @Test
    fun `runAs nests and restores the principal, also after a throw, runAsRoot acts as the default service`() {
        val pm = bean<HubPrincipalManager>()
        // Two holders told apart only by id, checked by identity with `assertSame`.
        val (a, b) = listOf("a", "b").map { object : AuthorityHolder { override fun getId() = it } }
        assertNull(pm.currentPrincipal)
        pm.runAs(a) {
            pm.runAs(b) { assertSame(b, pm.currentPrincipal) }
            assertSame(a, pm.currentPrincipal)
            // The exception from the inner block reaches the caller, and `a` is still in place
            // afterwards.
            assertThrows<IllegalStateException> { pm.runAs(b) { error("inner") } }
            assertSame(a, pm.currentPrincipal)
            // `runAsRoot` is called inside `inApp`, where the jetPass bean's default service
            // becomes the principal.
            inApp { pm.runAsRoot { assertSame(bean<JetPassMainApp>("jetPass").defaultService, pm.currentPrincipal) } }
            assertSame(a, pm.currentPrincipal)
        }
        assertNull(pm.currentPrincipal)
    }

    @Test
    fun `login meters are JMX beans under jetbrains hub with numbered name parts, exported MBeans are named per domain`() {
        val server = ManagementFactory.getPlatformMBeanServer()
        // Key names are trimmed before comparing, because the name checked below has spaces before
        // its keys. For example, count("local", "Login", "tcall_x", "Total") matches 000=local,
        // 001=Login, 002=tcall_x, 003=Total. A missing bean counts as 0.
        fun count(vararg parts: String) = server.queryNames(ObjectName("jetbrains.hub:*"), null).singleOrNull { n ->
            n.keyPropertyList.entries.sortedBy { it.key.trim() }.map { "${it.key.trim()}=${it.value}" } == parts.mapIndexed { i, p -> "%03d=$p".format(i) }
        }?.let { server.getAttribute(it, "Count") as Long } ?: 0L
        // This counter is shared and may already be above zero, so it is read first and compared
        // as a difference.
        val usage = count("local", "PermanentToken", "Clients", "Usage")
        inApp {
            val metrics = bean<AuthMetrics>()
            // Two logins and one failure give Total 2 and Failed 1, so a failure does not add to
            // Total. The dot in "tcall.x" becomes an underscore in the name part.
            repeat(2) { metrics.incLoginMeter("tcall.x") }
            metrics.incFailedLoginMeter("tcall.x")
            metrics.incPermanentTokenClientsUsage()
        }
        assertEquals(2L, count("local", "Login", "tcall_x", "Total"))
        assertEquals(1L, count("local", "Login", "tcall_x", "Failed"))
        assertEquals(usage + 1, count("local", "PermanentToken", "Clients", "Usage"))

        // The configuration exporter is named by its annotation, not by its bean key, under the domain.
        assertTrue(server.isRegistered(ObjectName("jetbrains.hub: 000=local, 001=Configuration")))
    }

    @Test
    fun `debug categories turn loggers to DEBUG and TRACE and lower appender thresholds, an empty list restores them`() {
        val service = bean<LogFileService>("logFileService")
        val context = LogManager.getContext(false) as LoggerContext
        // Reads the level of each ThresholdFilter on the console and hubLog appenders.
        val thresholds = { listOf("console", "hubLog").map { ((context.configuration.appenders[it] as AbstractFilterable).filter as ThresholdFilter).level } }
        val levels = { listOf("a.b", "c.d").map { context.getLogger(it).level } }
        val (before, beforeLevels) = thresholds() to levels()
        // Writes a DEBUG message on a.b and a TRACE message on c.d, each tagged so the log can be
        // searched for it.
        fun write(tag: String) = "tcall $tag".also { LoggerFactory.getLogger("a.b").debug("$it a.b"); LoggerFactory.getLogger("c.d").trace("$it c.d") }
        // A plain name selects DEBUG, and a ":trace" suffix selects TRACE.
        inApp { service.debugCategories = listOf("a.b", "c.d:trace") }
        try {
            assertEquals(listOf("a.b", "c.d:trace"), service.debugCategories)
            assertEquals(listOf(Level.DEBUG, Level.TRACE), levels())
            // Both appender thresholds drop to TRACE, so the TRACE message of c.d gets through as
            // well.
            assertEquals(listOf(Level.TRACE, Level.TRACE), thresholds())
            val on = write("on")
            assertTrue(TestHub.log().let { "$on a.b" in it && "$on c.d" in it })
        } finally {
            // The empty list is set in `finally`, so a failed check still restores the levels for
            // later tests.
            inApp { service.debugCategories = emptyList() }
        }
        assertEquals(emptyList<String>(), service.debugCategories)
        assertEquals(beforeLevels, levels())
        assertEquals(before, thresholds())
        val off = write("off")
        // Once the levels are restored, a new DEBUG message no longer reaches the log.
        assertFalse(off in TestHub.log())
    }

    @Test
    fun `SMTP SSL context is null without a key, else built from the stored key store with the configured protocol`() {
        val factory = bean<SMTPSSLContextFactory>("smtpSSLContextFactory")
        // With no stored key, `getContext` gives null.
        transaction { XdSMTPSettings.getInstance().key = null }
        assertNull(inApp { factory.getContext() })

        // Deletes a key store left over from an earlier run, which keytool would otherwise refuse
        // to overwrite.
        val p12 = File(TestHub.root, "tcall.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // Creates an EC key pair in a PKCS12 store; exit code 0 means keytool succeeded.
        assertEquals(0, ProcessBuilder(keytool, "-genkeypair", "-keystore", p12.path, "-storetype", "PKCS12", "-storepass", "secret1",
            "-alias", "k", "-dname", "CN=tcall", "-keyalg", "EC", "-validity", "2").inheritIO().start().waitFor())
        // The stored password must be the store password given to keytool.
        transaction { XdSMTPSettings.getInstance().key = XdSSLKey.new { name = "tcall"; password = "secret1"; keyStore = p12.readBytes() } }
        System.setProperty("jetbrains.hub.ssl.protocol", "TLSv1.2")
        try {
            val default = inApp { factory.getContext()!! }
            // The property is already set, yet the context keeps the default protocol until the
            // parameter is applied.
            assertEquals(SSLContextFactory.DEFAULT_PROTOCOL, default.protocol)
            // A second call returns the same context instance.
            assertSame(default, inApp { factory.getContext() })
            // Applying the configuration parameter takes over the system property, and the next
            // context uses TLSv1.2.
            inApp { HubInternalConfigurationParameters().allParameters.single { it.key == "jetbrains.hub.ssl.protocol" }.apply() }
            assertEquals("TLSv1.2", inApp { factory.getContext()!!.protocol })
        } finally {
            // Clears the property, resets the protocol and removes the key, so other tests start
            // from the default state.
            System.clearProperty("jetbrains.hub.ssl.protocol")
            inApp { bean<SSLContextFactory>().setProtocol(SSLContextFactory.DEFAULT_PROTOCOL) }
            transaction { XdSMTPSettings.getInstance().key = null }
        }
    }
}
