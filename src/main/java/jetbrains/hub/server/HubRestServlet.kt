/*
 * Boots the Hub web application inside a Jersey servlet and shuts it down again. On init, the
 * first instance in a class loader sets up logging, registers the DNQ entity model from the
 * classpath and builds the Spring XML context, all under a lock. Every instance then initializes
 * Xodus metadata, applies configuration, imports dashboard data, starts App and schedules cron
 * jobs before Jersey itself starts. The bean fields come from the Spring context through
 * SpringUtils delegates, and they are read only after that context exists. BaseApplication holds
 * the servlet context only while init or destroy is running.
 */
package jetbrains.hub.server

import java.net.URLClassLoader

import javax.servlet.ServletConfig
import javax.servlet.ServletContext

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.hub.server.cron.CronJobLifecycle
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.hub.server.cron.backup.RegularBackupJob
import jetbrains.hub.server.cron.update.CheckForUpdateJob
import jetbrains.hub.server.feature.FeatureUpdater
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.feature.HubFeatureFlagConfigurationParameters
import jetbrains.hub.server.feature.HubFrontEndConfigurationParameters
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import jetbrains.hub.server.maintenance.jmx.HubConfigJmxExporter
import jetbrains.hub.server.maintenance.logging.Log4j2Factory
import jetbrains.hub.server.maintenance.performance.PerformanceMonitor
import jetbrains.hub.server.throttling.ThrottlingInitializer
import jetbrains.jetpass.dashboard.bulkimport.exports.DashboardExporter
import jetbrains.jetpass.dashboard.bulkimport.utils.executeInBulkMode
import jetbrains.jetpass.server.main.App
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.BridgeJUL2SLF4J
import jetbrains.jetpass.service.bean.DumbServiceLocator
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.initXodusMetaData
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.springframework.configuration.runtime.ServiceLocator

import kotlinx.dnq.XdModel

import mu.KLogging

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.glassfish.jersey.servlet.ServletContainer
import org.reflections.util.ClasspathHelper
import org.slf4j.MDC
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.context.support.GenericXmlApplicationContext
import org.springframework.jmx.export.MBeanExporter

import webr.framework.controller.BaseApplication
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

class HubRestServlet : ServletContainer() {
    private val persistentEntityStore: PersistentEntityStore by SpringUtils.bean()
    private val dashboardExporter: DashboardExporter by SpringUtils.bean()
    private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()
    private val hubScheduler: HubScheduler by SpringUtils.bean()
    private val mbeanExporter: MBeanExporter by SpringUtils.bean()
    private val featureUpdater: FeatureUpdater by SpringUtils.bean()
    private val throttlingInitializer: ThrottlingInitializer by SpringUtils.bean()
    private val hubConfigExporter: HubConfigJmxExporter by SpringUtils.bean()

    /**
     * Companion objects acting as lifecycles; init schedules them in list order, and destroy
     * unschedules them with the same scheduler and servlet context.
     */
    private val jobLifecycles: List<CronJobLifecycle> = listOf(
            CheckForUpdateJob.Companion,
            RegularBackupJob.Companion
    )

    companion object : KLogging()

    override fun init(config: ServletConfig) {
        val servletContext = config.servletContext
        try {
            val internalConfig = HubInternalConfigurationParameters(servletContext = servletContext)
            // Runs first, so every later log line from this thread carries the hosted domain
            // suffix.
            addDomainToThreadName(internalConfig)

            // The MDC entry tags log output during init and is removed in the finally block, even
            // on failure.
            servletContext.getInitParameter("domain")?.let {
                MDC.put("domain", it)
            }

            BaseApplication.setServletContext(servletContext)

            // The class-level lock lets only one servlet instance in this class loader build the
            // shared Spring and DNQ state. Later instances only register a BeanContainer, and
            // putIfAbsent keeps any container already stored for this servlet context.
            synchronized(ServiceLocator::class.java) {
                WebLocalScope.CONTAINER_HOLDER.putIfAbsent(servletContext, BeanContainer(servletContext))
                if (!ServiceLocator.isInited()) {
                    initLogging(internalConfig)

                    logger.info { "Initializing Kotlin DNQ" }
                    val classLoader = javaClass.classLoader
                    // A URLClassLoader exposes its URLs directly; otherwise the WEB-INF/classes
                    // folder and WEB-INF/lib jars are scanned.
                    if (classLoader is URLClassLoader) {
                        logger.debug { "Classloader is an URLClassLoader, scanning its URLs" }
                        XdModel.scanURLs("URLClassLoader.urls", classLoader.urLs)
                    } else {
                        logger.debug { "Classloader is not an URLClassLoader, scanning web classpath" }
                        // A null classes folder becomes an empty sequence, so only the lib jars
                        // are scanned.
                        val classesUrls = ClasspathHelper.forWebInfClasses(servletContext)?.let { sequenceOf(it) } ?: emptySequence()
                        val libUrls = ClasspathHelper.forWebInfLib(servletContext).asSequence()
                        XdModel.scanURLs("web_classpath", (classesUrls + libUrls).toList().toTypedArray())
                    }

                    // XdUser serves as a probe for whether scanning registered the entity model; a
                    // failure is only logged and startup continues.
                    logger.info { "XdModel initialization ${if (XdModel.get(XdUser) != null) "succeed" else "failed"}" }

                    GenericXmlApplicationContext().also {
                        it.setValidating(false)
                        // The post-processor runs during refresh, so the "local" scope is
                        // registered before any bean that uses it is created.
                        it.addBeanFactoryPostProcessor(BeanFactoryPostProcessor { beanFactory ->
                            beanFactory.registerScope("local", WebLocalScope())
                        })
                        it.load("classpath*:**/*Configuration.xml")
                        SpringUtils.setSpringContext(it)
                        // ServiceLocator is initialized before refresh, so isInited() already
                        // reports true while the context is still being refreshed.
                        ServiceLocator.init(DumbServiceLocator)
                        it.refresh()
                    }
                }
            }

            // These steps run for every servlet instance, outside the lock.
            logger.info { "Initializing DNQ..." }
            initXodusMetaData()
            App.beforeInit()

            initMainApplication(servletContext)
            // Jersey starts last, after the application is fully initialized.
            super.init(config)
        } catch (e: RuntimeException) {
            logger.error(e) { "Application initialization failed" }
            try {
                ServiceLocator.closeLocal()
            } catch (e1: Exception) {
                logger.error(e1) { e1.message }
            }
            throw e
        } finally {
            BaseApplication.setServletContext(null)
            MDC.remove("domain")
        }
    }

    private fun initLogging(internalConfigs: HubInternalConfigurationParameters) {
        val context = (LogManager.getContext(false) as org.apache.logging.log4j.core.LoggerContext)

        println("Hub log folder initialized: ${Log4j2Factory.LOG_FOLDER.value}")
        // Log4j2 is switched to the bundled configuration file before the JUL bridge is installed.
        context.setConfigLocation(javaClass.classLoader.getResource("jetbrains/jetpass/server/main/log4j2.xml").toURI())
        // The flag is nullable, so an unset value leaves debug logging off.
        if (internalConfigs.isDebugModeEnabled == true) {
            context.configuration.getLoggerConfig("jetbrains.jetpass").level = Level.DEBUG
            context.updateLoggers()
        }
        BridgeJUL2SLF4J.install()
    }

    /**
     * Order matters here: configuration is applied first, then dashboard data is imported before
     * App.init, and feature flags and throttling are set up after it. MBeans are exported and cron
     * jobs scheduled last.
     */
    private fun initMainApplication(context: ServletContext) {
        val config = HubConfigurationParameters(servletContext = context)
        val internalConfig = HubInternalConfigurationParameters(servletContext = context)
        val frontEndConfig = HubFrontEndConfigurationParameters(servletContext = context)
        val featureFlagConfig = HubFeatureFlagConfigurationParameters(servletContext = context)
        initializeConfiguration(config, internalConfig, frontEndConfig, featureFlagConfig)

        PerformanceMonitor.init(internalConfig)

        // The dashboard import runs with root privileges.
        hubPrincipalManager.runAsRoot {
            importDashboardData(internalConfig)
        }

        App.init(config)

        hubPrincipalManager.runAsRoot {
            featureUpdater.update(featureFlagConfig)
            throttlingInitializer.initialize(config)
        }

        initialiseMBeans()
        jobLifecycles.forEach { it.schedule(hubScheduler, context) }
    }

    /**
     * Each configuration is applied before its parameters are collected. For example, configs with
     * 3 and 2 parameters give a list of 5; blank renderings are dropped from the sorted log but
     * stay in the list.
     */
    private fun initializeConfiguration(vararg configs: ConfigurationParameters) {
        configs.forEach(ConfigurationParameters::apply)
        val parameters = configs.flatMap(ConfigurationParameters::allParameters)
        if (parameters.isNotEmpty()) {
            logger.info {
                buildString {
                    appendln()
                    append("Configuration parameters:")
                    appendln()
                    parameters
                            .map { parameter -> parameter.toString() }
                            .filterNot { it.isBlank() }
                            .sorted()
                            .forEach {
                                append("\t$it")
                                appendln()
                            }
                }
            }
        }

        // The full list goes to the JMX exporter even when it is empty and nothing was logged.
        hubConfigExporter.params = parameters
    }

    /**
     * Cleanup runs only if ServiceLocator is still initialized: jobs are unscheduled before
     * App.beforeDestroy and before the locator closes. Jersey's destroy runs in both cases.
     */
    override fun destroy() {
        if (ServiceLocator.isInited()) {
            try {
                BaseApplication.setServletContext(servletConfig.servletContext)
                jobLifecycles.forEach { it.unschedule(hubScheduler, servletConfig.servletContext) }
                App.beforeDestroy()
                ServiceLocator.closeLocal()
            } finally {
                BaseApplication.setServletContext(null)
            }
            log("Application destroyed")
        } else {
            log("Failed to close ServiceLocator correctly - reason: already closed")
        }
        super.destroy()
    }

    private fun importDashboardData(config: HubInternalConfigurationParameters) {
        // The export runs inside bulk mode on the entity store. A null force flag counts as false.
        persistentEntityStore.executeInBulkMode {
            dashboardExporter.exportFrom(
                    config.legacyDashboardServiceDataFolder,
                    config.legacyDashboardImportForce ?: false,
                    1000)
        }
        // Obsolete services are removed after bulk mode has ended.
        dashboardExporter.removeObsoleteServices()
    }

    /**
     * Allows eager bean initialization and triggers the export by hand. Errors are logged but
     * never stop startup.
     */
    private fun initialiseMBeans() {
        try {
            mbeanExporter.setAllowEagerInit(true)
            mbeanExporter.afterSingletonsInstantiated()
        } catch (ex: Exception) {
            logger.error(ex) { "Error initialising of MBeans" }
        }
    }

    private fun addDomainToThreadName(internalConfig: HubInternalConfigurationParameters) {
        // A null domain leaves the thread name unchanged; otherwise a thread named "main" with
        // domain "team1" becomes "main-team1".
        val hostedInstanceDomain = internalConfig.hostedInstanceDomain ?: return
        val thread = Thread.currentThread()
        thread.name = "${thread.name}-$hostedInstanceDomain"
    }
}
