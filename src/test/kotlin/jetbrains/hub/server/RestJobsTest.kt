/*
 * Drives the started application over HTTP with TestHub.request and checks statuses, headers,
 * bodies and log lines. Users alice and bob, both with password "secret", are created once before
 * all tests; alice also belongs to the group "testers". Her uuid is kept for URL checks. Some
 * tests create services or e-mails in transactions and then refer to them by uuid or verification
 * code. Others set system properties inside TestHub.withProperties around a single request or
 * update.
 */
package jetbrains.hub.server

import jetbrains.hub.server.TestHub.basic
import jetbrains.hub.server.TestHub.request
import jetbrains.hub.server.TestHub.transaction
import jetbrains.hub.server.TestHub.withProperties
import jetbrains.hub.server.feature.FeatureUpdater
import jetbrains.hub.server.feature.HubFeatureFlagConfigurationParameters
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmail
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import org.slf4j.MDC

/** REST endpoints, filters and feature flags, through HTTP requests to the started application. */
class RestJobsTest {
    companion object {
        lateinit var aliceId: String

        /**
         * JUnit needs a static method for BeforeAll under the default lifecycle, hence JvmStatic
         * on the companion.
         */
        @BeforeAll
        @JvmStatic
        fun users() {
            aliceId = transaction {
                val alice = XdUser.new { login = "alice" }.apply { changePassword("secret") }
                XdUser.new { login = "bob" }.changePassword("secret")
                XdUserGroup.new { name = "testers"; resource = XdResource.new { key = "testers"; service = XdRoots.rootService }; users.add(alice) }
                alice.uuid
            }
        }
    }

    @Test
    fun `enabled features are the true front-end flags, then the feature flags enabled for the caller`() {
        // "true" enables a feature for everyone, while a group name such as "testers" enables it
        // only for that group's members.
        withProperties("jetbrains.hub.feature.twoFactorAuthentication" to "true", "jetbrains.hub.feature.newDashboard" to "testers") {
            TestHub.inApp {
                // The update runs as root inside the application, so it does not depend on the
                // caller's rights.
                TestHub.bean<HubPrincipalManager>().runAsRoot { TestHub.bean<FeatureUpdater>().update(HubFeatureFlagConfigurationParameters()) }
            }
        }
        // Two front-end flags that are on by default, then the feature enabled for everyone.
        val everyone = "\"jetbrains.hub.hide.services.menu\",\"jetbrains.hub.auth.client.certificate.issuers.hide\",\"jetbrains.hub.feature.twoFactorAuthentication\""
        assertEquals("[$everyone]", request("/api/rest/features/enabled").body)
        // Caller-specific flags come after the shared ones, so alice gets newDashboard appended;
        // bob, who is not in testers, does not.
        assertEquals("[$everyone,\"jetbrains.hub.feature.newDashboard\"]", request("/api/rest/features/enabled", headers = basic("alice")).body)
        assertEquals("[$everyone]", request("/api/rest/features/enabled", headers = basic("bob")).body)
        // A wrong password gives 401 instead of the anonymous answer.
        assertEquals(401, request("/api/rest/features/enabled", headers = basic("bob", "wrong")).status)
    }

    @Test
    fun `verifying a contact redirects to the user's profile, an unknown code to the error page`() {
        val contact = transaction { XdEmail.new { email = "alice@example.com"; verificationCode = "code-1"; user = XdBaseUser.resolve(aliceId) } }
        val verified = request("/api/rest/verifyContact/code-1")
        assertEquals(307, verified.status)
        // The redirect goes to the profile page of the contact's owner, under the test server's
        // address.
        assertEquals("http://127.0.0.1:${TestHub.port}/users/$aliceId", verified.header("Location"))
        assertTrue(transaction { contact.verified })

        // The same code again counts as unknown, so a code works once.
        val unknown = request("/api/rest/verifyContact/code-1")
        assertEquals(307, unknown.status)
        // The description is form-encoded: spaces become "+" and the apostrophe becomes "%27".
        assertTrue(unknown.header("Location")!!.endsWith("/error?error_description=Contact+to+verify+wasn%27t+found"))
    }

    @Test
    fun `answers carry the security headers, frames are allowed for the client's redirect URIs unless hosted`() {
        val plain = request("/api/rest/features/enabled")
        assertEquals("1; mode=block", plain.header("X-XSS-Protection"))
        assertEquals("nosniff", plain.header("X-Content-Type-Options"))
        assertEquals("strict-origin-when-cross-origin", plain.header("Referrer-Policy"))
        assertEquals("JetBrains Hub", plain.header("Server"))
        // A single header value, so the header is not sent twice.
        assertEquals(listOf("SAMEORIGIN"), plain.headers["X-Frame-Options"])
        assertEquals("frame-ancestors 'self'", plain.header("Content-Security-Policy"))

        val clientId = transaction { XdService.new { name = "app"; redirectUrisText = "https://app.example.com:8443/cb\nhttp://other.example.com/x\nhttp://other.example.com/y" }.uuid }
        val client = request("/api/rest/features/enabled?client_id=$clientId")
        // The frame ancestors are the origins of the redirect URIs without duplicates: the two
        // other.example.com URIs give one entry, and the port is kept.
        assertEquals("frame-ancestors https://app.example.com:8443 http://other.example.com", client.header("Content-Security-Policy"))
        // ALLOW-FROM carries only the first redirect URI, path included.
        assertEquals("ALLOW-FROM https://app.example.com:8443/cb", client.header("X-Frame-Options"))

        val hosted = withProperties("jetbrains.jetpass.hosted" to "true") { request("/api/rest/features/enabled?client_id=$clientId") }
        // With the hosted property set, the client's URIs are ignored and same-origin framing
        // applies again.
        assertEquals("SAMEORIGIN", hosted.header("X-Frame-Options"))
        assertEquals("frame-ancestors 'self'", hosted.header("Content-Security-Policy"))
    }

    @Test
    fun `static scripts and styles get the source map header and same-origin frames`() {
        val script = request("/x/app.min.js")
        // The map path is "/maps/" plus the file name plus ".map"; the "/x/" directory is not
        // kept.
        assertEquals("/maps/app.min.js.map", script.header("X-SourceMap"))
        assertEquals("SAMEORIGIN", script.header("X-Frame-Options"))
        assertEquals("/maps/site.css.map", request("/site.css").header("X-SourceMap"))
        // HEAD requests and files other than scripts and styles get no source map header.
        assertNull(request("/x/app.min.js", method = "HEAD").header("X-SourceMap"))
        assertNull(request("/x/app.txt").header("X-SourceMap"))
    }

    @Test
    fun `log lines of a request carry address, token label, request and user, a domain logs to its own file`() {
        val json = mapOf("Content-Type" to "application/json")
        // Malformed JSON in the body gives 400, and the mapped exception is logged with the
        // request context.
        assertEquals(400, request("/api/rest/test/contacts", "POST", basic("alice") + json, "[not json").status)
        assertTrue(TestHub.log().lines().any {
            "Mapped exception from a class org.glassfish.jersey.jackson" in it && "[127.0.0.1 basic{alice} POST /api/rest/test/contacts alice]" in it
        })

        // The "domain" MDC entry sends the line to the acme log; it is removed in finally so later
        // lines go to the main log again.
        MDC.put("domain", "acme")
        try {
            LoggerFactory.getLogger(javaClass).info("a line of the acme domain")
        } finally {
            MDC.remove("domain")
        }
        assertTrue("a line of the acme domain" in TestHub.log("acme"))
        assertFalse("a line of the acme domain" in TestHub.log())
    }

    @Test
    fun `request labels tell anonymous, basic, permanent, access, unknown and invalid tokens apart`() {
        val b64 = { v: String -> java.util.Base64.getEncoder().encodeToString(v.toByteArray()) }
        val labels = mapOf(
            null to "(anonymous@127.0.0.1)",
            "Basic ${b64("alice:secret")}" to "(basic{alice}@127.0.0.1)",
            "Bearer perm:${b64("alice")}.s3cret" to "(perm{alice}@127.0.0.1)",
            "Bearer ${b64("bob")}.tok" to "(${b64("bob")}.tok@127.0.0.1)",
            "Digest abc" to "(unknown{Digest abc}@127.0.0.1)",
            "Basic !!" to "(invalid{Basic !!}@127.0.0.1)")
        labels.entries.forEachIndexed { i, (header, label) ->
            request("/labels/$i.txt", headers = header?.let { mapOf("Authorization" to it) } ?: emptyMap())
            // The last matching line in the performance log is the one written for this request.
            val line = java.io.File(TestHub.perfLogDir, "gftest.log").readLines().last { "GET" in it && "/labels/$i.txt" in it }
            assertTrue(label in line, line)
        }
    }

    @Test
    fun `changes of a REST call are kept on a success status and reverted on an error status`() {
        assertEquals(201, request("/api/rest/test/users/carol?status=201", "POST").status)
        // The status comes from the query parameter; 409 must roll back the user created during
        // the call.
        assertEquals(409, request("/api/rest/test/users/dave?status=409", "POST").status)
        val logins = transaction { XdUser.all().toList().map { it.login } }
        assertTrue("carol" in logins)
        assertFalse("dave" in logins)
    }

    @Test
    fun `CSV rows, JSON without empty fields and plain-string contacts read as e-mails`() {
        val csv = mapOf("Accept" to "text/csv")
        // Rows end with CRLF, and an empty middle field stays as an empty cell, as in "a,,c".
        assertEquals("a,,c\r\nd\r\n", request("/api/rest/test/table", headers = csv).body)
        // An error in CSV becomes one "name,value" row per field; the empty description still gets
        // a row.
        assertEquals("Code,404\r\nError,not_found\r\nDescription,\r\n", request("/api/rest/test/error", headers = csv).body)
        // In JSON the empty description field is left out.
        assertEquals("{\"error_code\":404,\"error\":\"not_found\"}", request("/api/rest/test/error", headers = mapOf("Accept" to "application/json")).body)
        val contacts = request("/api/rest/test/contacts", "POST", basic("alice") + mapOf("Content-Type" to "application/json"), "[\"a@example.com\"]")
        // A plain string in the contacts array is read as an e-mail contact and returned as
        // EmailJSON.
        assertEquals("[{\"type\":\"EmailJSON\",\"email\":\"a@example.com\"}]", contacts.body)
    }
}
