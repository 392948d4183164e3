package jetbrains.jetpass.client.hub

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.jsontype.NamedType
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.JabberJSON

/**
 * Registers the subtypes of the hub's polymorphic JSON types under their class names, the values
 * of their `type` field.
 */
fun ObjectMapper.registerHubSubtypes(): ObjectMapper = apply {
    registerSubtypes(
            NamedType(EmailJSON::class.java, EmailJSON::class.java.simpleName),
            NamedType(JabberJSON::class.java, JabberJSON::class.java.simpleName)
    )
}
