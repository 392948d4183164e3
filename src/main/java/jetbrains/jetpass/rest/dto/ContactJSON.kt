package jetbrains.jetpass.rest.dto

import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A user's contact. Written with its kind in the `type` field (`EmailJSON` or `JabberJSON`, see
 * registerHubSubtypes). Input without a type, such as a plain string, goes to the deserializer
 * registered for ContactJSON itself (the backward compatibility module of the hub's ObjectMapper).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ContactJSON::class)
abstract class ContactJSON
