/*
 * Supplies one Jackson ObjectMapper to JAX-RS as a context resolver, configured once when the
 * resolver is created. Configuration adds a module that maps bare contact strings to jabber or
 * e-mail DTOs, tolerates unknown input fields, omits empty values on output, puts JetPass
 * annotation handling ahead of Jackson's, and registers Hub subtypes.
 */
package jetbrains.hub.server.rest

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.module.SimpleModule
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.Provider
import jetbrains.jetpass.client.hub.registerHubSubtypes
import jetbrains.jetpass.rest.common.JetPassAnnotationIntrospector
import jetbrains.jetpass.rest.dto.ContactJSON
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.JabberJSON

@Provider
class HubObjectMapper : ContextResolver<ObjectMapper> {
    /**
     * Built and configured during construction, then shared by every request that resolves a
     * mapper.
     */
    private val mapper = ObjectMapper().also { configure(it) }
    private fun configure(mapper: ObjectMapper) = mapper.apply {
        registerModule(SimpleModule("BackwardCompatibility module", Version(0, 1, 0, "0.1", "jetpass", "hub")).also {
            // A plain string contact is read as jabber under the "jabber" field, otherwise as e-mail
            it.addDeserializer(ContactJSON::class.java, object : JsonDeserializer<ContactJSON>() {
                override fun deserialize(parser: JsonParser, context: DeserializationContext): ContactJSON {
                    val value = parser.text
                    // Any other field name, including a missing one, produces an EmailJSON.
                    return if (parser.currentName == "jabber") JabberJSON().apply { jabber = value } else EmailJSON().apply { email = value }
                }
            })
        })
        // Incoming fields with no matching DTO property are skipped rather than failing the
        // request.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        // The JetPass introspector is consulted first, and Jackson's standard annotations apply
        // where it gives no answer.
        setAnnotationIntrospector(AnnotationIntrospectorPair(JetPassAnnotationIntrospector(), JacksonAnnotationIntrospector()))
        registerHubSubtypes()
    }

    /**
     * The requested class is ignored, so every type gets the same mapper.
     */
    override fun getContext(clazz: Class<*>) = mapper
}
