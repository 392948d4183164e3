/*
 * Every property below is declared through a delegate that takes a description, a default and a
 * configure action. Defaults are passed as lambdas, so the bean or environment lookup inside runs
 * only when the delegate invokes them, not when the object is built.
 */
package jetbrains.hub.server.feature

import javax.naming.InitialContext
import javax.servlet.ServletContext

import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth2.server.OAuthURLProvider
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.booleanParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.intParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.longParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.stringParameter

import webr.framework.controller.WebLocalScope

/**
 * Extends ConfigurationParameters and passes both constructor arguments straight to it. Kotlin
 * evaluates the default arguments on each construction where they are omitted. The servlet context
 * becomes null whenever WebLocalScope has no container, because of the safe call.
 */
@Suppress("MemberVisibilityCanPrivate", "UNUSED_PARAMETER", "unused")
class HubInternalConfigurationParameters(
    ic: InitialContext? = ConfigurationParameters.createDefaultContext(),
    servletContext: ServletContext? = WebLocalScope.getNullableContainer()?.getContext()
) : ConfigurationParameters(ic, servletContext) {

    /**
     * These four internal beans are resolved through the bean delegate with isReal = false. Only
     * the default lambdas below read them, so the beans are not needed until a default is
     * evaluated.
     */
    internal val jetPass : JetPassMainAppImpl by bean(isReal = false)
    internal val urlProvider : OAuthURLProvider by bean(isReal = false)
    internal val sslContextFactory : SSLContextFactory by bean(isReal = false)
    internal val daoContainer : JetPassDAOContainer by bean(isReal = false)

    /**
     * Configure actions built with (this) get a reference to this parameter set. Actions passed
     * bare, such as LogsFolderBuilderAction, receive no reference to the instance.
     */
    val importedDatabasesFolder : String? by stringParameter(
            description = "Path to folder with imported databases",
            default = { jetPass.authModule.getTemporaryDir() },
            configure = ImportedDatabasesFolderBuilderAction(this))
    /**
     * The default reads urlProvider.currentURL at the moment the lambda runs, so the derived
     * callback URL follows whatever URL is current at that time rather than a fixed value.
     */
    val hubFrontEndRedirectUri : String? by stringParameter(
            description = "Hub front-end {{redirectURI}}",
            default = { jetPass.urlMapper.getHubAuthCallbackURL(urlProvider.currentURL) },
            configure = HubFrontEndRedirectUriBuilderAction(this))
    val hubAuthFrontEndUrl : String? by stringParameter(
            description = "Hub auth front-end URL",
            default = { jetPass.authModule.authorizationEndpoint },
            configure = HubAuthFrontEndUrlConfigurer(this))
    val hostedInstanceDomain : String? by stringParameter(
            description = "Hosted instance domain",
            default = { jetPass.authModule.hostedInstanceDomain },
            configure = HostedInstanceDomainConfigurer(this))
    /**
     * Unlike the string parameters, this one is an Int? delegate, so its default must already be
     * an Int taken from the auth module.
     */
    val defaultMaxOfRecordsForRestApi : Int? by intParameter(
            description = "Default maximum amount of records to be returned by JetPass REST API",
            default = { jetPass.authModule.defaultMaxOfRecordsForRestApi },
            configure = DefaultMaxOfRecordsForRestApiConfigurer(this))
    val autoverifiedServiceIds : String? by stringParameter(
            description = "Comma-separated list of service Ids that will be automatically verified on creation",
            default = { jetPass.authModule.autoverifiedServiceIds },
            configure = AutoverifiedServiceIdsConfigurer(this))
    val masterServiceId : String? by stringParameter(
            description = "Id of a service that hosts this Hub",
            default = { jetPass.authModule.masterServiceId },
            configure = MasterServiceIdBuilderAction(this))
    /**
     * This default and the next two come from the Services registry rather than from the jetPass
     * bean.
     */
    val logsFolder : String? by stringParameter(
            description = "Logs folder",
            default = { Services.getLogsFolderService().logsFolderPath },
            configure = LogsFolderBuilderAction)
    val enablePerformanceLogs : Boolean? by booleanParameter(
            description = "Enable performance logs",
            default = { Services.getAppStatsService().isEnabled },
            configure = EnablePerformanceLogsConfigurer)
    /**
     * The backslash escapes the dollar sign, so the description keeps the literal text
     * ${catalina.base} instead of Kotlin trying to interpolate it.
     */
    val pathToPerformanceLogs : String? by stringParameter(
            description = "Path to performance logs. The default path is {{\${catalina.base}/logs}}",
            default = { Services.getAppStatsService().statsFilePath },
            configure = PathToPerformanceLogsBuilderAction)
    /**
     * trimIndent removes the common leading indentation and the blank first and last lines of the
     * raw string, leaving a two-line description.
     */
    val defaultSSLProtocol : String? by stringParameter(
            description = """
                 Default SSL Protocol
                 [See Java SSL][http://docs.oracle.com/javase/7/docs/technotes/guides/security/StandardNames.html#SSLContext]
        """.trimIndent(),
            default = { sslContextFactory.defaultProtocol },
            configure = DefaultSslProtocolConfigurer(this))
    /**
     * Converts the auth module's conf directory to an absolute path string, so a relative
     * directory is reported fully resolved.
     */
    val confDirectoryPath : String? by stringParameter(
            description = "Conf directory path",
            default = { jetPass.authModule.hubConfDir.absolutePath },
            configure = ConfDirectoryPathConfigurer(this))
    val backupCronExpression : String? by stringParameter(
            description = "Backup cron expression",
            default = { jetPass.authModule.backupCronExpression },
            configure = BackupCronExpressionConfigurer(this))
    /**
     * The auth module's rotation value is converted with toInt() to fit the Int? delegate.
     */
    val backupFilesRotation : Int? by intParameter(
            description = "Backup files rotation. Set positive integer value to keep that count of backup files, 0 – to turn rotation off",
            default = { jetPass.authModule.backupFilesRotation.toInt() },
            configure = BackupFilesRotationConfigurer(this))
    val defaultGitHubAuthModuleScope : String? by stringParameter(
            description = "Default Github Auth Module Scope",
            default = { jetPass.authModule.githubAuthModuleDefaultScope },
            configure = DefaultGitHubAuthModuleScopeConfigurer(this))
    /**
     * System.getenv returns null when the variable is absent, so the default is then null.
     */
    val legacyDashboardServiceDataFolder : String? by stringParameter(
            description = "Legacy dashboard service data folder",
            default = { System.getenv(Constants.ENV_DASHBOARD_SERVICE_DIR) },
            configure = LegacyDashboardServiceDataFolderBuilderAction)
    /**
     * parseBoolean yields true only for the text "true" in any letter case. An unset variable
     * gives null, which parses to false, and "yes" also gives false.
     */
    val legacyDashboardImportForce : Boolean? by booleanParameter(
            description = "Force to repeat the import of legacy dashboard data. All the dashboards that has",
            default = { java.lang.Boolean.parseBoolean(System.getenv(Constants.ENV_DASHBOARD_SERVICE_IMPORT_FORCE)) },
            configure = LegacyDashboardImportForceBuilderAction)
    val isExternalAuthenticationDisabled : Boolean? by booleanParameter(
            description = "Is external authentication disabled",
            default = { jetPass.authModule.isExternalAuthenticationDisabled },
            configure = IsExternalAuthenticationDisabledBuilderAction(this))
    /**
     * Uses the same parsing rule as the import-force flag, so debug mode defaults to false unless
     * the variable reads "true".
     */
    val isDebugModeEnabled : Boolean? by booleanParameter(
            description = "Is debug mode enabled",
            default = { java.lang.Boolean.parseBoolean( System.getenv( Constants.ENV_DEBUG_MODE ) ) },
            configure = IsDebugModeEnabledBuilderAction)
    val sourceMapsUriPattern : String? by stringParameter(
            description = "URI pattern for js/css source map loading",
            default = { System.getenv( Constants.ENV_SOURCE_MAPS_URI_PATTERN ) },
            configure = SourceMapsUriPatternBuilderAction)
    /**
     * This default comes from the DAO container's feature service, the only use of daoContainer in
     * the class.
     */
    val showHiddenFeatures : Boolean? by booleanParameter(
            description = "Show hidden features in the features page",
            default = { daoContainer.featureDaoService.isShowHidden },
            configure = ShowHiddenFeaturesBuilderAction(this))
    /**
     * The three Xodus cipher defaults are read from EnvironmentConfig.DEFAULT, the library's
     * default environment configuration. Each is paired with its own configure object.
     */
    val xodusCipherId : String? by stringParameter(
            description = "Xodus exodus.cipherId environment configuration parameter",
            default = { EnvironmentConfig.DEFAULT.cipherId },
            configure = HubInternalConfigurationParametersXodusCipherId)
    val xodusCipherKey : String? by stringParameter(
            description = "Xodus exodus.cipherKey environment configuration parameter",
            default = { EnvironmentConfig.DEFAULT.cipherKey },
            configure = HubInternalConfigurationParametersXodusCipherKey)
    /**
     * This is the only long-typed parameter, matching the Long type of the cipherBasicIV value it
     * defaults to.
     */
    val xodusCipherBasicIV : Long? by longParameter(
            description = "Xodus exodus.cipherBasicIV environment configuration parameter",
            default = { EnvironmentConfig.DEFAULT.cipherBasicIV },
            configure = HubInternalConfigurationParametersXodusCipherBasicIV)
    val widgetsRepositoryUrl : String? by stringParameter(
            description = "Widgets repository URL",
            default = { System.getenv( Constants.HUB_WIDGET_REPOSITORY_URL ) },
            configure = HubInternalConfigurationParametersWidgetsRepositoryUrl)
    /**
     * The elvis operator falls back to the standalone Docker installation type only when the
     * environment variable is absent.
     */
    val installationType : String? by stringParameter(
            description = "Hub installation type",
            default = { System.getenv(Constants.ENV_HUB_INSTALLATION_TYPE) ?:
                    InstallationTypeServiceRegistry.standaloneDockerInstallationType },
            configure = InstallationTypeBuilderAction(this))
}
