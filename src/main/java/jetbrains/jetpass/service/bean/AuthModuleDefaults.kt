package jetbrains.jetpass.service.bean

import java.io.File

import jetbrains.jetpass.oauth2.server.OAuthURLProvider
import jetbrains.jetpass.spring.bean

/**
 * The values configuration parameters show when they are not configured: the application's current
 * settings, or the built-in defaults.
 */
class AuthModuleDefaults(private val jetPass: JetPassMainAppImpl) {
    private val urlProvider: OAuthURLProvider by bean(isReal = false)

    fun getTemporaryDir(): String = System.getProperty("java.io.tmpdir")

    /**
     * The configured URL of the OAuth server, null when it is the hub's base URL.
     */
    val authorizationEndpoint: String?
        get() = urlProvider.getAuthUrl()?.toString()

    val hostedInstanceDomain: String?
        get() = jetPass.hostedInstanceDomain

    val defaultMaxOfRecordsForRestApi: Int
        get() = jetPass.defaultTop

    val autoverifiedServiceIds: String?
        get() = jetPass.aprioryVerifiedServiceIds.takeIf { it.isNotEmpty() }?.joinToString(",")

    val masterServiceId: String?
        get() = jetPass.masterServiceID

    /**
     * A relative "conf" folder unless configured.
     */
    val hubConfDir: File
        get() = File(jetPass.confDirectoryPath ?: "conf")

    /**
     * The stored schedule, so that listing the parameters shows what is in force.
     */
    val backupCronExpression: String?
        get() = jetPass.backupCronExpression

    val backupFilesRotation: Int
        get() = jetPass.backupCountToKeep

    val githubAuthModuleDefaultScope: String
        get() = jetPass.auth.defaultGithubScope

    val isExternalAuthenticationDisabled: Boolean
        get() = jetPass.auth.isExternalAuthDisabled
}
