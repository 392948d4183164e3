package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * The single entities of their kind. The root service and the root user group are created by
 * jetPass.init; the settings are created on first read (inside a session).
 */
object XdRoots {
    val rootService: XdService
        get() = XdService.query(XdService::isRoot eq true).firstOrNull()
            ?: throw IllegalStateException("The root service is not created yet")

    val rootUserGroup: XdUserGroup
        get() = XdUserGroup.query(XdUserGroup::isAllUsers eq true).firstOrNull()
            ?: throw IllegalStateException("The root user group is not created yet")

    val backupSettings: XdBackupSettings
        get() = XdBackupSettings.all().firstOrNull() ?: XdBackupSettings.new()

    val throttlingSettings: XdThrottlingSettings
        get() = XdThrottlingSettings.all().firstOrNull() ?: XdThrottlingSettings.new()

    val smtpSettings: XdSMTPSettings
        get() = XdSMTPSettings.all().firstOrNull() ?: XdSMTPSettings.new()
}
