/*
 * Spring configuration that builds the Xodus storage stack. createEnvironment opens a log in a
 * resolved folder and wraps it in a HubEnvironment. persistentEntityStore layers an entity store
 * over that environment. transientEntityStore wraps the persistent store together with the model
 * metadata and the events multiplexer. The container closes both stores through close and
 * initialises the metadata bean through init.
 */
package jetbrains.jetpass.server.main

import java.io.File
import javax.servlet.ServletContext
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments
import jetbrains.exodus.env.HubEnvironment
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import jetbrains.jetpass.dnq.HubEventsMultiplexer
import jetbrains.jetpass.hub2hub.store.HubTransientEntityStoreImpl
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.mps.webr.runtime.listeners.LocalEventMultiplexerProxyImpl
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.core.env.StandardEnvironment
import webr.framework.controller.BaseApplication

@Configuration
open class EnvironmentFactory {
    @Bean
    @Scope("local")
    open fun persistentDataEnvironment(): HubEnvironment {
        return createEnvironment(BaseApplication.getServletContext())
    }

    fun createEnvironment(servletContext: ServletContext?): HubEnvironment {
        val config = HubConfigurationParameters(
                servletContext = servletContext
        )
        val internalConfig = HubInternalConfigurationParameters(
                servletContext = servletContext
        )
        // The first non-null source wins: the path set on JetPassMainApp, then the configured
        // database folder, then the servlet init parameter database.location, with its
        // placeholders resolved against system properties and environment variables. If every
        // source is null, File(location) receives null and throws.
        val location = JetPassMainApp.DATABASE_PATH.get() ?:
                       config.pathToTheFolderWithDatabaseFiles ?:
                       servletContext?.let { servletContext ->
                           StandardEnvironment().resolvePlaceholders(servletContext.getInitParameter("database.location"))
                       }

        val envConfig = EnvironmentConfig()
        with(envConfig) {
            gcTransactionTimeout = 100
            logCachePageSize = 32768

            // Cipher settings are copied only when configured, so absent values leave the
            // EnvironmentConfig defaults in place.
            internalConfig.xodusCipherId?.let { cipherId = it }
            internalConfig.xodusCipherKey?.let { cipherKey = it }
            internalConfig.xodusCipherBasicIV?.let { cipherBasicIV = it }
        }
        // The same config object goes to both the log and the HubEnvironment, so both see the
        // cipher and cache settings.
        return HubEnvironment.createEnvironment(Environments.newLogInstance(File(location), envConfig), envConfig)
    }

    @Bean(destroyMethod = "close")
    @Scope("local")
    open fun persistentEntityStore(): PersistentEntityStoreImpl =
            PersistentEntityStoreImpl(persistentDataEnvironment(), "jetPassServerDb")

    @Bean(destroyMethod = "close")
    @Scope("local")
    open fun transientEntityStore(modelMetaData: ModelMetaData, eventsMultiplexer: HubEventsMultiplexer): HubTransientEntityStoreImpl =
            HubTransientEntityStoreImpl().apply {
                // Calling the bean method through the configuration proxy yields the container's
                // scoped store rather than a second store over the same environment.
                persistentStore = persistentEntityStore()
                this.modelMetaData = modelMetaData
                this.eventsMultiplexer = eventsMultiplexer
            }

    @Bean(initMethod = "init")
    @Scope("local")
    open fun modelMetaData(): ModelMetaDataImpl = ModelMetaDataImpl()

    @Bean
    @Scope("local")
    open fun localEventsMultiplexerProxy() = LocalEventMultiplexerProxyImpl()
}
