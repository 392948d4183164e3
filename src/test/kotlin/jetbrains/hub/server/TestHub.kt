package jetbrains.hub.server

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.resource.Resource
import org.eclipse.jetty.util.resource.ResourceCollection
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.jupiter.api.Assertions.assertTrue
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import webr.framework.controller.BaseApplication

/**
 * The web application of src/main/webapp started once per test JVM in an embedded Jetty on a free
 * local port, with its own data and log folders under target/.
 */
object TestHub {
    /**
     * The start time in the folder name gives each JVM run fresh folders; a stop and a second
     * start in the same run reuse them.
     */
    val root = File("target/test-hub/${System.currentTimeMillis()}").absoluteFile
    val dataDir = File(root, "data")
    val logDir = File(root, "logs")
    val perfLogDir = File(root, "perf")
    /**
     * 0 until the first start, which binds port 0 so that a free port is picked and stored here; a
     * start after stop then binds that same port again.
     */
    var port = 0
        private set
    private var server: Server? = null
    private var context: WebAppContext? = null

    /** System properties that the tests rely on; set before the first start. */
    private val properties = mapOf(
        "jetbrains.hub.path.to.the.folder.with.database.files" to dataDir.path,
        "jetbrains.hub.logDir" to "${logDir.path}/{domain}",
        "jetbrains.hub.performance.logs.enabled" to "true",
        "jetbrains.hub.performance.logs.path" to perfLogDir.path,
        "jetbrains.hub.hide.services.menu" to "true"
    )

    @Synchronized
    fun start(): TestHub {
        // Already running: the call does nothing, which is why every helper can call start.
        if (server != null) return this
        // Set before the web app is built and started, so the application reads them at startup.
        properties.forEach { (key, value) -> System.setProperty(key, value) }
        val context = webApp()
        this.context = context
        server = Server(InetSocketAddress("127.0.0.1", port)).apply {
            handler = context
            start()
        }
        // The actual port comes from the first connector; when port was 0 this is the one picked
        // on bind.
        port = (server!!.connectors[0] as ServerConnector).localPort
        return this
    }

    /** The web application of src/main/webapp, not yet started. */
    fun webApp(): WebAppContext {
        // The servlet finds the entity classes through the web application's WEB-INF/classes.
        val webRoot = File(root, "webapp")
        // Copied again on each start with overwrite, so the web app sees the current compiled
        // classes.
        File("target/classes").copyRecursively(File(webRoot, "WEB-INF/classes"), overwrite = true)
        return WebAppContext().apply {
            contextPath = "/"
            // Jetty looks resources up in order: files of src/main/webapp come first, the copied
            // classes come from the folder under root.
            baseResource = ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource(webRoot))
            // With parent loader priority Jetty loads a class from the test classpath first, so
            // the application and the tests use the same classes, such as BaseApplication, whose
            // servlet context inApp sets.
            isParentLoaderPriority = true
            setInitParameter("jetbrains.hub.frontend.sourceMaps.uriPattern", "/maps/%fileName%.map")
        }
    }

    @Synchronized
    fun stop() {
        // Only the server is dropped; the folders, the properties and the port stay for the next
        // start.
        server?.stop()
        server = null
    }

    /** Runs [body] as code of the started application: its servlet context is the thread's. */
    fun <T> inApp(body: () -> T): T {
        start()
        // The previous context is restored in finally, so calls nest, as in transaction, which
        // wraps legacyTransactional in inApp, or in bean calls made inside inApp.
        val outer = BaseApplication.getServletContext()
        BaseApplication.setServletContext(context!!.servletContext)
        try {
            return body()
        } finally {
            BaseApplication.setServletContext(outer)
        }
    }

    /**
     * The transaction runs with the application's servlet context bound and returns what body
     * returns.
     */
    fun <T> transaction(body: () -> T): T = inApp { legacyTransactional { body() } }

    /** Runs [body] with these system properties set, then gives them back their old values. */
    fun <T> withProperties(vararg properties: Pair<String, String>, body: () -> T): T {
        val old = properties.map { it.first to System.getProperty(it.first) }
        properties.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            return body()
        } finally {
            // A property that was not set was recorded as null and is cleared here, since
            // System.setProperty does not accept a null value.
            old.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
    }

    /** Waits up to 8 seconds for [check] to hold. */
    fun waitFor(what: String, check: () -> Boolean) {
        // Polls every 50 ms for up to 8 seconds; a check that already holds returns at once, and a
        // timeout fails the test with the description.
        val deadline = System.currentTimeMillis() + 8000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * Reified, so the bean class comes from the type argument; the lookup runs inside the
     * application.
     */
    inline fun <reified T : Any> bean(name: String? = null): T = inApp { SpringUtils.getBean(T::class.java, name) }

    fun basic(login: String, password: String = "secret") =
        mapOf("Authorization" to "Basic " + java.util.Base64.getEncoder().encodeToString("$login:$password".toByteArray()))

    /**
     * Reads hub.log of one domain folder, since the log directory property has {domain} in its
     * path; local is the default domain.
     */
    fun log(domain: String = "local") = File(logDir, "$domain/hub.log").readText()

    class Response(val status: Int, val headers: Map<String, List<String>>, val body: String) {
        // Header names are matched ignoring case, and only the first value is given, or null.
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    fun request(path: String, method: String = "GET", headers: Map<String, String> = emptyMap(), body: String? = null): Response {
        start()
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        // Redirects are not followed, so a test sees the 3xx status and its headers.
        connection.instanceFollowRedirects = false
        connection.requestMethod = method
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        // Statuses of 400 and above are read from errorStream, which can be null; a missing body
        // gives an empty string.
        val answer = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: ""
        // HttpURLConnection reports the status line under a null key in headerFields, which is
        // left out here.
        return Response(status, connection.headerFields.filterKeys { it != null }, answer)
    }
}
