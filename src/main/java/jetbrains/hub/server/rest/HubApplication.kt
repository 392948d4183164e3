/*
 * Builds one Jersey configuration when the file loads and exposes it as the JAX-RS Application.
 * Auto-discovery, service lookup and MOXy JSON are disabled, so only the listed providers and what
 * recursive scanning of the two packages finds are registered.
 */
package jetbrains.hub.server.rest

import jetbrains.hub.server.filter.TransactionalFilter
import jetbrains.jetpass.saml.impl.rest.SAMLDAOProvider

import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig

import javax.ws.rs.core.Application

private val resourceConfig =
    ResourceConfig()
        .property("jersey.config.disableAutoDiscovery", true)
        .property("jersey.config.disableMetainfServicesLookup", true)
        .property("jersey.config.disableMoxyJson", true)
        .register(TransactionalFilter::class.java)
        .register(JacksonFeature::class.java)
        .register(HubObjectMapper::class.java)
        .register(CSVMessageBodyWriter::class.java)
        .register(SAMLDAOProvider::class.java)
        .packages(true, "jetbrains.jetpass", "jetbrains.hub.server")
        // resolve the lazily computed collections up front
        .apply { classes; singletons; properties }

/**
 * Every getter delegates to the shared configuration, so all instances report the same
 * registrations.
 */
class HubApplication : Application() {
  override fun getClasses() = resourceConfig.classes

  override fun getSingletons() = resourceConfig.singletons

  override fun getProperties() = resourceConfig.properties
}
