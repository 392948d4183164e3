package jetbrains.jetpass.service.bean

import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPassService
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.migration.MoveRootServiceToSpecialRootService

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

import mu.KLogging

/**
 * The stored part of JetPassMainAppImpl: root entities and settings entities, each access in a
 * transaction of its own (or the thread's open one).
 */
object JetPassStore : KLogging() {
    const val ALL_USERS_GROUP_NAME = "All Users"

    @JvmStatic
    fun createJetPassService() = JetPassService(
            name = MoveRootServiceToSpecialRootService.JETPASS_DEFAULT_SERVICE_NAME,
            userUriPattern = "users/:id",
            groupUriPattern = "groups/:id",
            iconUrl = JetPassService.BLANK_ICON_URL) {
        legacyTransactional { XdRoots.rootService.uuid }
    }

    @JvmStatic
    fun getBackupCronExpression(): String? = legacyTransactional { XdRoots.backupSettings.cronExpression }

    @JvmStatic
    fun setBackupCronExpression(cronExpression: String?) {
        legacyTransactional {
            // Writing only a change keeps the settings listeners (rescheduling) quiet otherwise.
            val settings = XdRoots.backupSettings
            if (settings.cronExpression != cronExpression) {
                settings.cronExpression = cronExpression
            }
        }
    }

    @JvmStatic
    fun getBackupCountToKeep(): Int = legacyTransactional { XdRoots.backupSettings.countToKeep }

    @JvmStatic
    fun setBackupCountToKeep(countToKeep: Int) {
        legacyTransactional {
            val settings = XdRoots.backupSettings
            if (settings.countToKeep != countToKeep) {
                settings.countToKeep = countToKeep
            }
        }
    }

    /**
     * Read from the configuration each time, so no key is kept that the configuration does not give.
     */
    @JvmStatic
    fun readFreeLicenseSettings(): LicenseSettings {
        val config = HubConfigurationParameters()
        return LicenseSettings(config.licenseName, config.licenseKey)
    }

    /**
     * Creates the root service and the "All Users" group when absent, the settings entities, and
     * stores [baseUrl] as the root service's home URL: the base URL used on the next start when
     * none is configured (HubHostToBase).
     */
    @JvmStatic
    fun init(baseUrl: String) {
        legacyTransactional {
            val rootService = XdService.query(XdService::isRoot eq true).firstOrNull() ?: XdService.new {
                isRoot = true
                name = MoveRootServiceToSpecialRootService.JETPASS_DEFAULT_SERVICE_NAME
            }.also { logger.info { "Created the root service" } }
            rootService.homeUrl = baseUrl

            if (XdUserGroup.query(XdUserGroup::isAllUsers eq true).isEmpty()) {
                val group = XdUserGroup.new {
                    isAllUsers = true
                    name = ALL_USERS_GROUP_NAME
                }
                val resource = XdResource.new {
                    key = group.uuid
                    name = ALL_USERS_GROUP_NAME
                    homeUrl = "./groups/${group.uuid}"
                    service = rootService
                }
                group.resource = resource
                logger.info { "Created the \"$ALL_USERS_GROUP_NAME\" group" }
            }

            // The settings entities are created on first read.
            XdRoots.backupSettings
            XdRoots.throttlingSettings
            XdRoots.smtpSettings
        }
        logger.info { "Base URL $baseUrl recorded" }
    }
}
