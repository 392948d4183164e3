/*
 * Checks that configuration parameters reach the running application, through its setters, the
 * startup log, JMX, URL building and debug mode. Each test sets values as system properties inside
 * TestHub.withProperties, applies or restarts, and asserts the effect. A finally block then puts
 * back the values or the start it changed, so later tests see the defaults again. The listing
 * checks compare the log and the JMX attribute line by line in the form "key = value".
 */
package jetbrains.hub.server

import java.lang.management.ManagementFactory
import javax.management.ObjectName
import jetbrains.hub.server.TestHub.inApp
import jetbrains.hub.server.TestHub.withProperties
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import jetbrains.jetpass.server.main.App
import jetbrains.jetpass.server.main.HubHostToBase
import jetbrains.jetpass.server.main.HubHostToBaseConfiguration
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import org.eclipse.jetty.servlet.ServletContextHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

/** Configuration parameters, base URL, debug mode and hosted domain. */
class ConfigurationTest {
    companion object {
        /**
         * Serves both as the property name to set and as the key expected in listings, as "$TOP =
         * 50".
         */
        const val TOP = "jetbrains.hub.rest.defaultTop"
    }

    @Test
    fun `applied values reach their setters and the parameters are listed sorted with secrets masked in the log and over JMX`() {
        val jetPass = TestHub.bean<JetPassMainAppImpl>()
        // Taken before any change so the finally block can restore the cron expression. Like every
        // other read and write of it here, it runs inside inApp.
        val cron = inApp { jetPass.backupCronExpression }
        val server = ManagementFactory.getPlatformMBeanServer()
        @Suppress("UNCHECKED_CAST")
        val jmx = { server.getAttribute(server.queryNames(ObjectName("jetbrains.hub:*"), null).single { "Configuration" in it.keyPropertyList.values }, "Config") as List<String> }
        val config = withProperties(TOP to "50", "jetbrains.hub.backup.cron" to "0 0 3 1 1 ? 2099") {
            try {
                // apply() hands each parameter to its setter, so defaultTop becomes 50 and the
                // cron expression becomes the 2099 one.
                inApp { HubInternalConfigurationParameters().apply() }
                assertEquals(50, jetPass.defaultTop)
                assertEquals("0 0 3 1 1 ? 2099", inApp { jetPass.backupCronExpression })
                jmx()
            } finally {
                // Restored in finally so a failed assertion cannot leave 50 as the default page
                // size for other tests.
                jetPass.defaultTop = JetPassMainAppImpl.DEFAULT_TOP
                inApp { jetPass.backupCronExpression = cron }
            }
        }
        assertTrue("$TOP = 50" in config)
        // Secret values stay listed but are shown as five asterisks; the key and the
        // hidden-features switch must not appear at all.
        assertTrue("jetbrains.hub.exodus.cipherBasicIV = *****" in config)
        assertFalse(config.any { it.startsWith("jetbrains.hub.exodus.cipherKey") || it.startsWith("jetbrains.hub.features.hidden.show") })
        // A listing equals its sorted copy only if it is already in ascending order.
        assertEquals(config.sorted(), config)

        // Takes the block of tab-indented lines after the "Configuration parameters:" header and
        // trims them, so "\tjetbrains.hub.rest.defaultTop = 50" becomes
        // "jetbrains.hub.rest.defaultTop = 50".
        val log = TestHub.log().substringAfter("Configuration parameters:\n").lines().takeWhile { it.startsWith("\t") }.map { it.trim() }
        assertTrue("jetbrains.hub.exodus.cipherBasicIV = *****" in log)
        assertFalse(log.any { it.startsWith("jetbrains.hub.features.hidden.show") })
        assertEquals(log.sorted(), log)
        // Read on a thread without a servlet context, as JMX reads it: the values in force are all there.
        assertEquals(emptyList<String>(), log.filterNot { it.endsWith("=") } - jmx().toSet())
    }

    @Test
    fun `outside a request URLs use the hubBaseURL parameter, else the base URL recorded on the previous start`() {
        val base = TestHub.bean<HubHostToBaseConfiguration>()
        val jetPass = TestHub.bean<JetPassMainAppImpl>()
        // A lambda, so the bean is looked up again on every check rather than once.
        val errorUrl = { TestHub.bean<FrontendURLProvider>().errorUrl }
        val before = base.defaultBaseUrl
        // The recorded base URL is kept to restore it; !! fails the test at once if none was
        // recorded.
        val recorded = TestHub.transaction { HubHostToBase.getDefaultBaseURL() }!!
        try {
            inApp {
                // No hubBaseURL property is set here, so App.init falls back to the URL that init
                // recorded, and the error URL becomes that URL plus "/error".
                jetPass.init("http://recorded.test/hub")
                App.init(HubConfigurationParameters())
            }
            assertEquals("http://recorded.test/hub/error", errorUrl())
            withProperties("jetbrains.hub.hub.base.url" to "http://configured.test") {
                // The configured value wins over the recorded one and is also stored as the new
                // default base URL, as the next two assertions check.
                inApp { HubConfigurationParameters().let { it.apply(); App.init(it) } }
            }
            assertEquals("http://configured.test/error", errorUrl())
            assertEquals("http://configured.test", TestHub.transaction { HubHostToBase.getDefaultBaseURL() })
        } finally {
            base.defaultBaseUrl = before
            inApp { jetPass.init(recorded) }
        }
    }

    @Test
    fun `a start in debug mode logs jetbrains jetpass at DEBUG and adds the hosted domain to the starting thread's name`() {
        val thread = Thread.currentThread()
        val name = thread.name
        // Starts and stops first so that the debug start below is a fresh start.
        TestHub.start().stop()
        try {
            withProperties("jetbrains.jetpass.debugMode" to "true", "domain" to "cfgdomain") { TestHub.start() }
            // The domain is appended to the thread name with a dash, so "main" becomes
            // "main-cfgdomain".
            assertEquals("$name-cfgdomain", thread.name)
            assertTrue(LoggerFactory.getLogger("jetbrains.jetpass.x").isDebugEnabled)
            // DEBUG is switched on only below jetbrains.jetpass, not for jetbrains.hub loggers.
            assertFalse(LoggerFactory.getLogger("jetbrains.hub.x").isDebugEnabled)
        } finally {
            thread.name = name
            TestHub.stop()
            // A restart without the properties is what turns DEBUG off again, as the check after
            // finally shows.
            TestHub.start()
        }
        assertFalse(LoggerFactory.getLogger("jetbrains.jetpass.x").isDebugEnabled)
        // Debug mode can also come from the "is-debug-mode" init parameter of a servlet context,
        // here with null as the first argument.
        assertEquals(true, HubInternalConfigurationParameters(null, ServletContextHandler().apply { setInitParameter("is-debug-mode", "true") }.servletContext).isDebugModeEnabled)
    }
}
