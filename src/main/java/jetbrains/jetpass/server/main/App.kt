/*
 * Drives the application's startup and shutdown through beans obtained from the container by
 * property delegates. beforeInit starts the listening services and reads several beans only so
 * that the container supplies them. init tunes the entity store and runs beforeStart listeners in
 * a transaction. It then suspends the data environment's GC while it settles the default base URL
 * and initializes the main app, and calls start last. beforeDestroy runs as root, saving the
 * access log and tearing down the user job processor.
 */
package jetbrains.jetpass.server.main

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.env.Environment
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.plugins.AppLifecycleListeners
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.dnq.Hub2HubConstraints
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.spring.beansOfType
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver
import jetbrains.jetpass.userManagement.persistence.BaseConstraints
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory
import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor
import mu.KLogging
import webr.framework.controller.BaseApplication

object App : KLogging() {

    private val eventListener by bean<JetPassEventListener>()
    private val permissionCacheUpdater by bean<PermissionCacheUpdater>()
    private val hub2HubConstraints by bean<Hub2HubConstraints>()
    private val constraints by beansOfType<BaseConstraints>()
    private val sslContextFactory by bean<SSLContextFactory>()
    private val hubPrincipalManager by bean<HubPrincipalManager>()
    private val accessLogSaver by bean<AccessLogSaver>()
    private val userJobProcessor by bean<UserJobProcessor>()
    private val persistentEntityStore by bean<PersistentEntityStore>()
    private val appLifecycleListeners by bean<AppLifecycleListeners>()
    private val jetPass by bean<JetPassMainApp>()
    private val persistentDataEnvironment by bean<Environment>()
    private val hostToBaseUrlConfiguration by bean<HubHostToBaseConfiguration>()

    fun beforeInit() {
        logger.info { "starting text processor" }
        HubTextProcessor.get().startListen()

        logger.info { "starting event listener" }
        eventListener.startListen()

        logger.info { "starting permissionCacheUpdater" }
        // hashCode serves only to read the delegated property, so the bean is obtained from the
        // container here without being otherwise used; the same holds for the two steps below.
        permissionCacheUpdater.hashCode()

        logger.info { "starting hub2HubConstraints" }
        hub2HubConstraints.hashCode()

        logger.info { "starting constraints" }
        constraints.forEach { it.hashCode() }

        logger.info { "starting sslContextFactory" }
        sslContextFactory.startListen()

        logger.info { "services started" }
    }

    fun beforeDestroy() {
        hubPrincipalManager.runAsRoot {
            try {
                accessLogSaver.persistAccessLog()
                userJobProcessor.tearDown()
            } catch (e: Exception) {
                logger.error(e) { e.message }
            }
        }
    }

    fun init(hubConfig: HubConfigurationParameters) {
        // In the Xodus store, blobs up to this size are kept inside the store rather than in
        // separate files; with Int.MAX_VALUE that covers effectively all blobs.
        persistentEntityStore.config.maxInPlaceBlobSize = Int.MAX_VALUE

        logger.info { "Performing L&F and other updates" }
        legacyTransactional {
            appLifecycleListeners.beforeStart()
        }

        // GC stays suspended for the whole base-URL and main-app setup, and the finally block
        // resumes it even when init fails.
        persistentDataEnvironment.suspendGC()
        try {
            // The base URL is chosen in this order: the configured hubBaseURL, then the persisted
            // default, then BaseApplication's default. If all are empty or null, defaultBaseUrl is
            // left unchanged.
            if (hubConfig.hubBaseURL.isNullOrEmpty()) {
                val persistedBaseURL = legacyTransactional { HubHostToBase.getDefaultBaseURL() }
                if (persistedBaseURL.isNullOrEmpty().not()) {
                    hostToBaseUrlConfiguration.defaultBaseUrl = persistedBaseURL
                } else {
                    val baseUrl = BaseApplication.getDefaultBaseURL()
                    if (baseUrl != null) {
                        hostToBaseUrlConfiguration.defaultBaseUrl = baseUrl.toString()
                    }
                }
            }

            jetPass.init(hostToBaseUrlConfiguration.getBaseUrlOutsideRequest())
        } catch (e: Throwable) {
            logger.error(e) { "Failed to initialize app" }
            throw e
        } finally {
            persistentDataEnvironment.resumeGC()
        }

        // Reached only when the main app has initialized without throwing; GC has already been
        // resumed by then.
        appLifecycleListeners.start()
    }
}
