/*
 * Declares Hub's server configuration parameters as delegated properties on a
 * ConfigurationParameters subclass built from an optional JNDI context and servlet context. Each
 * parameter carries a description and a configure block. Most blocks are empty, while a few set an
 * explicit key or an apply callback that pushes the value into a Spring bean. Those callbacks read
 * beans through SpringUtils delegates, so the beans must be resolvable when a callback runs. The
 * base URL and the widget archive limits are forwarded this way; the rest are only exposed as
 * read-only properties.
 */
package jetbrains.hub.server.feature

import javax.naming.InitialContext
import javax.servlet.ServletContext

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.booleanParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.intParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.longParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.stringParameter

import webr.framework.controller.WebLocalScope
import webr.framework.url.HostToBaseUrlConfiguration

class HubConfigurationParameters @JvmOverloads constructor(
    ic: InitialContext? = createDefaultContext(),
    servletContext: ServletContext? = WebLocalScope.getNullableContainer()?.context)
    : ConfigurationParameters(ic, servletContext) {

    /**
     * These fields are delegated properties, so each access goes through the SpringUtils delegate
     * rather than a constructor-injected reference; an apply callback that touches one depends on
     * the bean being available in the Spring context at that moment.
     */
    private val jetPass: JetPassMainAppImpl by SpringUtils.bean()
    private val hostToBaseUrlConfiguration: HostToBaseUrlConfiguration by SpringUtils.bean()
    private val localeManager: LocaleContainer by SpringUtils.bean()
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
    private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

    val pathToTheFolderWithDatabaseFiles by stringParameter(
        description = "Path to the folder with database files",
        configure = {}
    )

    val pathToTheFolderWithDatabaseBackupFiles by stringParameter(
        description = "Path to the folder with database backup files",
        configure = {}
    )

    /**
     * The apply callback receives the parameter value as it and makes it the default base URL of
     * the shared HostToBaseUrlConfiguration bean, so the setting reaches that bean rather than
     * staying only in this object.
     */
    val hubBaseURL by stringParameter(
        description = "Hub base URL",
        configure = { apply { hostToBaseUrlConfiguration.defaultBaseUrl = it } }
    )

    /**
     * The SMTP settings have empty configure blocks, so no explicit key is set and nothing is
     * forwarded to other beans; they are only read through these properties.
     */
    val isSmtpEnabled by booleanParameter(
        description = "Enable/disable sending email notifications from Hub",
        configure = {}
    )
    val smtpHost by stringParameter(
        description = "SMTP host",
        configure = {}
    )
    val smtpPort by intParameter(
        description = "SMTP port",
        configure = {}
    )
    val smtpProtocol by stringParameter(
        description = "Mail sending protocol: SMTP / SMTP+SSL / SMTP+TLS",
        configure = {}
    )
    val smtpFrom by stringParameter(
        description = "Email address set to the \"From\" field of Hub notifications",
        configure = {}
    )
    val smtpLogin by stringParameter(
        description = "SMTP login",
        configure = {}
    )
    val smtpPassword by stringParameter(
        description = "SMTP password",
        configure = {}
    )
    /**
     * The Jabber settings follow the same pattern as SMTP: declared and described, with no key
     * override or callback.
     */
    val isJabberEnabled by booleanParameter(
        description = "Enable/disable notifications via jabber",
        configure = {}
    )
    val jabberServer by stringParameter(
        description = "Jabber server",
        configure = {}
    )
    val jabberPort by intParameter(
        description = "Jabber port",
        configure = {}
    )
    val jabberServiceName by stringParameter(
        description = "Jabber service name",
        configure = {}
    )
    val isJabberSASLEnabled by booleanParameter(
        description = "Enable/disable jabber SASL Authentication",
        configure = {}
    )
    val jabberLogin by stringParameter(
        description = "Jabber login",
        configure = {}
    )
    val jabberPassword by stringParameter(
        description = "Jabber password",
        configure = {}
    )
    val isHubMottoDisabled by booleanParameter(
        description = "Disable Hub Motto",
        configure = {}
    )
    /**
     * This is only a flag, and this class performs no reset itself; the default admin identity and
     * password below are plain values beside it.
     */
    val isAdminPasswordResetRequested by booleanParameter(
        description = "Reset the default \"admin\" account and its permissions, enable built-in authorization if it was disabled ",
        configure = {}
    )
    val adminUUID by stringParameter(
        description = "Default admin UUID",
        configure = {}
    )
    val adminName by stringParameter(
        description = "Default admin name",
        configure = {}
    )
    val adminLogin by stringParameter(
        description = "Default admin login",
        configure = {}
    )
    val adminEmail by stringParameter(
        description = "Default admin email",
        configure = {}
    )
    val adminPassword by stringParameter(
        description = "Default admin password",
        configure = {}
    )
    val isPermissionResetRequested by booleanParameter(
        description = "Reset permissions for the default roles",
        configure = {}
    )
    /**
     * The value is kept as a raw string; no parsing into a locale happens in this configure block.
     */
    val locale by stringParameter(
        description = "Default Hub system language IETF BCP 47 (en-US, de-DE, es-ES, fr-FR, ru-RU, ...)",
        configure = {}
    )
    val licenseName by stringParameter(
        description = "License Name",
        configure = {}
    )
    val licenseKey by stringParameter(
        description = "License Key",
        configure = {}
    )
    val thirdPartyTranslationsDirectory by stringParameter(
        description = "Third-party translations directory (e.g. <code style=\"inline\">/user/current/translations</code>)",
        configure = {}
    )
    /**
     * The four throttling numbers, the enable flag and the white list are all declared without a
     * key or callback here.
     */
    val loginThrottlingMaxOfTrackingKeys by intParameter(
        description = "Login throttling max of tracking keys",
        configure = {}
    )
    val loginThrottlingMaxOfFailuresPerKey by intParameter(
        description = "Login throttling max of failures per key",
        configure = {}
    )
    val loginThrottlingCooldownValuePerPeriod by intParameter(
        description = "Login throttling cooldown value per period",
        configure = {}
    )
    val loginThrottlingCooldownPeriodInSeconds by intParameter(
        description = "Login throttling cooldown period in seconds",
        configure = {}
    )
    val isLoginThrottlingEnabled by booleanParameter(
        description = "Login throttling enabled",
        configure = {}
    )
    val loginThrottlingWhiteList by stringParameter(
        description = "Login throttling white list",
        configure = {}
    )
    val enableImageIoFileCaching by booleanParameter(
        description = "Enable memory caching for avatar rendering",
        configure = {}
    )
    val useOldLDAPUserIdScheme by booleanParameter(
        description = "Use old LDAP UserId scheme to identify user details",
        configure = {}
    )
    val blockingOfNotVerifiedAccountsDisabled by booleanParameter(
        description = "Disable blocking of users with not verified emails",
        configure = {}
    )
    val endUserAgreementDisabled by booleanParameter(
        description = "Disable end user agreement",
        configure = {}
    )

    /**
     * Unlike the parameters above, the widget limits name an explicit key and copy the value onto
     * the widget DAO, so changing the key string changes which setting is read. For example, a
     * value of 1048576 under jetbrains.hub.widgets.archive.max.size would be assigned to
     * MAX_ARCHIVE_FILE_SIZE.
     */
    val widgetArchiveMaxSizeBytes by longParameter(
        description = "Max size of a widget zip archive in bytes",
        configure = {
            key("jetbrains.hub.widgets.archive.max.size")
            apply {
                // The assignment goes through daoContainer's jetPassWidgetDAO, reached via the
                // delegated bean, so the limit is held on that DAO rather than in this object.
                daoContainer.jetPassWidgetDAO.MAX_ARCHIVE_FILE_SIZE = it
            }
        }
    )
    val widgetArchiveMaxEntries by intParameter(
        description = "Max number of a widget archive entries",
        configure = {
            key("jetbrains.hub.widgets.archive.max.entries")
            apply {
                // The entry count uses intParameter, while both size limits use longParameter; the
                // number is stored as MAX_ARCHIVE_FILE_NUMBER.
                daoContainer.jetPassWidgetDAO.MAX_ARCHIVE_FILE_NUMBER = it
            }
        }
    )
    val widgetArchiveEntryMaxSizeBytes by longParameter(
        description = "Max size of an entry in a widget zip archive in bytes",
        configure = {
            key("jetbrains.hub.widgets.archive.entry.max.size")
            apply {
                // The per-entry limit is stored as MAX_UNCOMPRESSED_FILE_SIZE, separate from the
                // whole-archive limit assigned to MAX_ARCHIVE_FILE_SIZE above.
                daoContainer.jetPassWidgetDAO.MAX_UNCOMPRESSED_FILE_SIZE = it
            }
        }
    )
}
