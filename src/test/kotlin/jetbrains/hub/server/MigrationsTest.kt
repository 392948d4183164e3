/*
 * Checks database migrations against data in the shapes that older versions left behind. Each test
 * seeds such data in transactions and deletes the XdDatabaseMigration records of the migrations
 * under test. It then calls initXodusMetaData, which runs those migrations again. start() learns
 * which migrations ran by reading the lines logged during that call. migrate() requires the named
 * ones to run in the given order after "InstallBundledWidgets", and a second start to run only
 * that one. Tests that change shared rows, such as the root service, system properties or licence
 * settings, put them back in finally blocks.
 */
package jetbrains.hub.server

import com.intellij.hub.core.data.uri.DataURI
import java.net.URL
import jetbrains.exodus.entitystore.Entity
import jetbrains.hub.server.TestHub.inApp
import jetbrains.hub.server.TestHub.transaction
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import jetbrains.jetpass.auth.module.github.dnq.xd.*
import jetbrains.jetpass.auth.module.google.dnq.xd.*
import jetbrains.jetpass.auth.module.openid.dnq.xd.*
import jetbrains.jetpass.service.api.*
import jetbrains.jetpass.service.bean.*
import jetbrains.jetpass.userManagement.persistence.dnq.*
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.initXodusMetaData
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration
import jetbrains.ring.license.reader.LicenseException
import kotlinx.dnq.*
import kotlinx.dnq.query.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.reflections.vfs.Vfs

/** Of older versions, wiped by WipeOldApprovedScopes. */
class XdApprovedScopes(entity: Entity) : XdEntity(entity) {
    /**
     * Declared here so the tests can create these obsolete entities; the natural entity type
     * companion provides new() and all().
     */
    companion object : XdNaturalEntityType<XdApprovedScopes>()
}

/** Database migrations: older data, the records of the migrations under test deleted, then initXodusMetaData(). */
class MigrationsTest {
    /**
     * Expected first on every start, including starts where no record was deleted.
     */
    private val repair = "InstallBundledWidgets"

    /**
     * A record matches when any dot-separated part of its name is in names, so
     * "jetbrains.hub.server.migration.MarkAllCurrentOAuth2SettingsAsOld" matches
     * "MarkAllCurrentOAuth2SettingsAsOld".
     */
    private fun records(names: List<String>) = XdDatabaseMigration.all().toList().filter { m -> m.name.split('.').any { it in names } }

    /** One start: the migrations it applies, by name part in [names]. */
    private fun start(names: List<String>): List<String> {
        // Only log text written after this offset belongs to this start.
        val from = TestHub.log().length
        inApp { initXodusMetaData() }
        // From each "Applying migration" line, the last word is split at dots and the first part
        // in names is kept, so "a.b.Rebrand" gives "Rebrand". first throws if no part matches.
        return TestHub.log().substring(from).lines().filter { "Applying migration" in it }
            .map { l -> l.substringAfterLast(' ').split('.').first { it in names } }
    }

    /** Runs [names], in chain order; a second start runs only the repair one. */
    private fun migrate(vararg names: String) {
        // The vararg order is compared with the log order, so callers must list names in the order
        // the chain applies them.
        val all = listOf(repair, *names)
        // The number of deleted records must equal names.size, or the test fails before any start.
        transaction { records(all).apply { assertEquals(names.size, size) }.forEach { it.delete() } }
        assertEquals(all, start(all))
        // The second start shows that the first one wrote the records back, leaving only the
        // repair migration to run.
        assertEquals(listOf(repair), start(all))
    }

    @Test
    fun `auth modules - bad OpenID patterns cleared, Google OpenID moved to Google, details fixed, GitHub scopes set, OAuth2 marks`() {
        val param = "jetbrains.hub.github.scope.default"
        val auth = TestHub.bean<JetPassMainApp>().auth
        val old = auth.defaultGithubScope
        try {
            System.setProperty(param, "read:org")
            // Applies just this one parameter, so auth.defaultGithubScope becomes "read:org" for
            // the scope migration.
            inApp { HubInternalConfigurationParameters().allParameters.first { it.key == param }.apply() }
            transaction {
                // The URL pattern marks this OpenID module as the Google one that is to be moved.
                val g = XdOpenIDAuthModule.new { name = "mig-google"; urlPattern = "https://www.google.com/.*" }
                XdUser.new { login = "mig-g" }.details.apply {
                    add(XdOpenIDUserDetails.new {
                        identifier = "mig-id"; fullName = "G"; urlAvatar = "g.png"; authSetting = g
                        email = XdEmail.new { email = "g@x" }
                    })
                    // Details without an auth module, which the fix migration must link to a
                    // module.
                    add(XdGoogleUserDetails.new { identifier = "mig-none" })
                }
                // "[a-" is not a valid regular expression and must be cleared to null; "ok.*" must
                // stay.
                mapOf("mig-bad" to "[a-", "mig-ok" to "ok.*").forEach { (n, p) -> XdOpenIDAuthModule.new { name = n; urlPattern = p } }
                // Two GitHub modules: the one with a null scope must get the default scope, and
                // the one with "repo" must keep it.
                listOf(null, "repo").forEach { s -> XdGithubAuthModule.new { name = "mig-gh"; scope = s } }
            }
            migrate("CleanInvalidOpenIdURLPatterns", "GoogleOpenIDToPlus", "SetDefaultScopeToAllGitHubAuthModules",
                "FixAuthModulesOfAuthUserDetails", "MarkAllCurrentOAuth2SettingsAsOld", "RollbackMarkAllCurrentOAuth2SettingsAsOld")
        } finally {
            System.clearProperty(param)
            // Restores the scope even if the migrations fail.
            auth.defaultGithubScope = old
        }
        transaction {
            val open = XdOpenIDAuthModule.all().toList().associate { it.name to it.urlPattern }.filterKeys { it.startsWith("mig-") }
            assertEquals(mapOf("mig-bad" to null, "mig-ok" to "ok.*"), open)
            // Exactly one Google auth module must exist afterwards, and it must be disabled.
            val google = XdGoogleAuthModule.all().toList().single().apply { assertTrue(disabled) }
            // Both details must have become Google details; sorting by identifier puts "mig-id"
            // before "mig-none" for the destructuring.
            val (moved, none) = XdUser.all().toList().single { it.login == "mig-g" }.details.toList().map { it as XdGoogleUserDetails }.sortedBy { it.identifier }
            // The moved details keep their identifier, name, e-mail and avatar, and both are
            // linked to the single Google module.
            assertEquals(listOf("mig-id", "G", "g@x", "g.png", google, google),
                listOf(moved.identifier, moved.fullName, moved.email?.email, moved.urlAvatar, moved.authSetting, none.authSetting))
            assertEquals(listOf("read:org", "repo"), XdGithubAuthModule.all().toList().map { it.scope })
            // After this chain every OAuth2 module still carries the mark.
            assertTrue(XdExternalOAuth2Module.all().toList().all { it.usesOldReturnUri })
        }

        val hubNamed = "jetbrains.hub.server.migration.MarkAllCurrentOAuth2SettingsAsOld"
        // With a record under this name, the rollback run below clears the mark it left in place
        // above.
        transaction { XdDatabaseMigration.new { name = hubNamed } }
        migrate("RollbackMarkAllCurrentOAuth2SettingsAsOld")
        transaction {
            assertTrue(XdExternalOAuth2Module.all().toList().none { it.usesOldReturnUri })
            // Removed so the record does not stay for later tests.
            XdDatabaseMigration.all().toList().single { it.name == hubNamed }.delete()
        }
    }

    @Test
    fun `the repair migration reads each bundled widget`() {
        val read = mutableListOf<String>()
        val widgets = object : Vfs.UrlType {
            // trimEnd makes a path ending in "widgets/" match as well as one ending in "widgets".
            override fun matches(url: URL) = url.path.trimEnd('/').endsWith("jetbrains/hub/widgets")
            override fun createDir(url: URL) = Vfs.DefaultUrlTypes.directory.createDir(url).let { dir ->
                object : Vfs.Dir by dir {
                    // Delegation forwards every other member unchanged; only openInputStream is
                    // wrapped, to note each file name as it is opened.
                    override fun getFiles() = dir.files.map { f -> object : Vfs.File by f { override fun openInputStream() = f.openInputStream().also { read += f.name } } }
                }
            }
        }
        // Registered in the library's default URL types; the finally block removes it again so
        // other scans are not affected.
        Vfs.addDefaultURLTypes(widgets)
        try {
            // No record is deleted, so the repair migration alone runs, and only through it can
            // files be read.
            assertEquals(listOf(repair), start(listOf(repair)))
        } finally {
            Vfs.getDefaultUrlTypes().remove(widgets)
        }
        // The widgets directory seen here holds just README.txt, and it was opened once.
        assertEquals(listOf("README.txt"), read)
    }

    @Test
    fun `services - host found by URL or name, duplicates removed, back links fixed, icon rebranded, group URLs set`() {
        val (url, s) = transaction {
            val root = XdRoots.rootService
            val url = root.homeUrl
            // Of the three hosts below, the root URL starts with "/" and "/yt" but not with
            // "/yt/x"; the expected host is "mig-h/yt".
            root.homeUrl = "https://h.example.com/yt/hub"
            fun service(n: String, url: String? = null) = XdService.new { name = n; homeUrl = url }
            listOf("/", "/yt", "/yt/x").forEach { service("mig-h$it", "https://h.example.com$it") }
            // A service without a URL, used later when the host has to be found by name.
            service("YouTrack")
            val s = service("mig-s")
            // Three resources with the same key and three default roles; the duplicate removal
            // must leave one of each.
            repeat(3) {
                XdResource.new { key = "k"; service = s }
                s.defaultRoles.add(XdDefaultRole.new { key = "d"; name = "d"; service = s })
            }
            XdPermission.new("mig-p").service = s
            // A second permission with the same key that is still linked to s but removed from its
            // permissions list; only one "mig-p" may be left.
            XdPermission.new("mig-p").apply { service = s; s.permissions.remove(this) }
            // Set through the raw entity so that the resource's back link points at the root
            // service; FixAllApplicationBackLinks must point it at s.
            XdResource.new { key = "b"; service = s }.entity.setLink("service", root.entity)
            // The group resource starts with homeUrl "x", which must become "./groups/" followed
            // by the group's uuid.
            XdUserGroup.new { name = "mig-g"; resource = XdResource.new { key = "g"; homeUrl = "x"; service = s } }
            url to s
        }
        try {
            migrate("FindCorrectHostService", "SetGroupResourceHomeUrl", "FindCorrectYouTrackHostServiceByName", "Rebrand",
                "RemoveDoubledServiceChildren", "FixAllApplicationBackLinks")
            transaction {
                val root = XdRoots.rootService
                assertEquals("mig-h/yt", root.hostService?.name)
                // Compared by MIME type and bytes, as the icon is stored content and not the data
                // URI string itself.
                assertEquals(DataURI.parse(JetPassService.BLANK_ICON_URL)!!.let { it.mimeType to it.data.toList() }, root.icon?.let { it.mimeType to it.content.toList() })
                assertEquals(listOf("k", "b", "g"), s.resources.toList().map { it.key })
                assertTrue(s.resources.toList().all { it.service == s })
                assertEquals(listOf(1, 1, 1), listOf(XdPermission.all().toList().count { it.key == "mig-p" }, s.permissions.size(), s.defaultRoles.size()))
                XdUserGroup.all().toList().forEach { assertEquals("./groups/${it.uuid}", it.resource.homeUrl) }
                // Clears the host and sets a URL that none of the services matches, so the next
                // run must find the host by name.
                root.hostService = null; root.homeUrl = "https://o.example.com/"
            }
            migrate("FindCorrectHostService", "FindCorrectYouTrackHostServiceByName")
            assertEquals("YouTrack", transaction { XdRoots.rootService.hostService?.name })
        } finally {
            // Puts back the root URL and clears the host even when an assertion fails.
            transaction { XdRoots.rootService.apply { homeUrl = url; hostService = null } }
        }
    }

    @Test
    fun `legacy permissions and roles become the Hub ones with equivalent access`() {
        val roles = transaction {
            // Keys get the "jetbrains.jetpass." prefix, and an optional raw "id" property holds
            // the legacy permission id.
            fun p(key: String, id: String? = null) = XdPermission.new("jetbrains.jetpass.$key")
                .apply { service = XdRoots.rootService; id?.let { entity.setProperty("id", "jetbrains.jetpass.$it") } }
            fun role(n: String, vararg ps: XdPermission) = XdBaseRole.new { name = n }.apply { ps.forEach { permissions.add(it) } }
            // Legacy roles: admin and observer each hold one permission known by its legacy id,
            // and user holds three old permissions.
            listOf(role("admin", p("mig-1", "system-admin")), role("observer", p("mig-2", "space-view")),
                role("user", p("space-read"), p("profile-readOwn"), p("profile-readNotOwn")))
        }
        migrate("RenamePermissionsMigration", "IntroduceFineGrainedPermissions", "ReplaceProfilePermissionWithSelfPermissions",
            "UpdateNewDeleteUserAndReadLowPermissions")
        // The role named "user" must end with exactly these three permissions.
        val developer = HubPermissions.run { listOf(readProjectPermission, readUserSelfPermission, readUserPermission) }
        val expected = listOf(HubRoles.systemAdminRole.permissions, HubRoles.observerRole.permissions, developer)
        transaction {
            assertEquals(listOf("System Admin", "Observer", "Developer"), roles.map { it.name })
            assertEquals(expected.map { ps -> ps.map { it.key }.toSet() }, roles.map { r -> r.permissions.toList().map { it.key }.toSet() })
            // No permission with a test, profile or space key may remain once the migrations have
            // run.
            assertTrue(XdPermission.all().toList().none { Regex("mig-|profile|space") in it.key })
        }
    }

    @Test
    fun `user data - banned made Boolean, VCS names fixed, lost contacts and approved scopes removed`() {
        val users = transaction {
            // Sets "banned" as a raw string, the shape old data had, and attaches the given VCS
            // user names.
            fun user(login: String, banned: String, vararg vcs: String) = XdUser.new { this.login = login }.apply {
                entity.setProperty("banned", banned)
                vcs.forEach { vcsUserNames.add(XdVCSUserName.new { name = it }) }
            }
            // "TRUE" must become true. " mig-v " must be trimmed, and the blank name " " removed.
            val a = user("mig-a", "TRUE", " mig-v ", " ")
            a.profile = XdProfile.new { email = XdEmail.new { email = "p@u" } }
            a.details.add(XdGithubUserDetails.new { identifier = "mig-d"; email = XdEmail.new { email = "d@u" } })
            // An e-mail linked to nothing, which CleanAllLostContacts must delete, while the
            // profile and details e-mails stay.
            XdEmail.new { email = "lost@u" }
            XdApprovedScopes.new()
            // User b's "maybe" is not a Boolean and ends as null; b's "MIG-V" name is gone
            // afterwards.
            listOf(a, user("mig-b", "maybe", "MIG-V"))
        }
        migrate("WipeOldApprovedScopes", "FixIncorrectBannedField", "FixVCSUserNames", "CleanAllLostContacts")
        transaction {
            assertEquals(listOf(true, null), users.map { it.entity.getProperty("banned") })
            assertEquals(listOf(listOf("mig-v"), listOf()), users.map { u -> u.vcsUserNames.toList().map { it.name } })
            assertEquals(setOf("p@u", "d@u"), XdEmail.all().toList().map { it.email }.filter { it.endsWith("@u") }.toSet())
            assertEquals(0, XdApprovedScopes.all().size())
        }
    }

    @Test
    fun `the old free licence key is replaced, a licence to grant stops the start at the licence check`() {
        val free = "jetbrains.hub.license.key"
        val grant = "GrantExplicitLicensesToUsers"
        val licence = transaction {
            // Licence settings on the root service holding the key that UpdateDefaultLicense must
            // replace with the value of the jetbrains.hub.license.key property.
            XdLicenseSettings.new { service = XdRoots.rootService; licenseKey =
                "1763bde8c15b6cf75b7cd1b406713502afa41d3e13c47b81fffe7a77ce3ffacecad02eea897218c4c138edf2624a037980371347463416d09a560f4d3f7cbbb598db7ddffbe743603191a4f03bb88dd11d42cb96adba2e8503f213091e071d926f1d940119c5ca72900ff4c8c46a398171d652c0b4200420b56f6f01e92650fd9" }
        }
        try {
            System.setProperty(free, "free-key")
            migrate("UpdateDefaultLicense")
            assertEquals("free-key", transaction { licence.licenseKey })

            // With a licence name set and the grant record deleted, the next start runs the grant
            // migration against this licence.
            transaction { licence.licenseName = "Hub"; records(listOf(grant)).single().delete() }
            val e = assertThrows(IllegalStateException::class.java) { inApp { initXodusMetaData() } }
            // The start fails with an IllegalStateException that wraps the LicenseException and
            // names the failed migration.
            assertTrue(e.cause is LicenseException && "$grant failed: License key of 'Hub' cannot be verified" in e.message!!)
            // A failed migration writes no record, so it runs again on the next start.
            assertTrue(transaction { records(listOf(grant)).isEmpty() })
        } finally {
            System.clearProperty(free)
            transaction { licence.delete() }
            // One more start after the licence settings are deleted, so later tests begin from a
            // completed start.
            inApp { initXodusMetaData() }
        }
    }
}
