package jetbrains.hub.server

import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.jmx.export.MBeanExporter
import webr.framework.controller.BaseApplication

/** Issue 4: two web applications in one JVM each get their own "local" beans and database. */
class SecondContextTest {
    @Test
    fun `a second web application gets its own local beans, and closing it leaves the first running`() {
        val firstJetPass = TestHub.bean<JetPassMainAppImpl>()
        val folder = File(TestHub.root, "second-data")
        val second = TestHub.webApp()
        val server = Server(InetSocketAddress("127.0.0.1", 0)).apply { handler = second }
        JetPassMainApp.DATABASE_PATH.set(folder.path)
        try {
            server.start()
        } finally {
            JetPassMainApp.DATABASE_PATH.set(null)
        }
        try {
            val port = (server.connectors[0] as ServerConnector).localPort
            assertEquals("[", URL("http://127.0.0.1:$port/api/rest/features/enabled").readText().take(1))
            assertTrue(File(folder, "00000000000.xd").length() > 0)
            BaseApplication.setServletContext(second.servletContext)
            val secondJetPass = try { SpringUtils.getBean(JetPassMainAppImpl::class.java) } finally { BaseApplication.setServletContext(null) }
            assertNotSame(firstJetPass, secondJetPass)
        } finally {
            server.stop()
            // Both applications name their MBeans "local.*": closing the second unregistered the
            // names they share, so the first registers its MBeans again.
            TestHub.inApp { TestHub.bean<MBeanExporter>("mbeanExporter").afterSingletonsInstantiated() }
        }
        assertTrue(ServiceLocator.isInited())
        assertSame(firstJetPass, TestHub.bean<JetPassMainAppImpl>())
        assertEquals(200, TestHub.request("/api/rest/features/enabled").status)
    }
}
