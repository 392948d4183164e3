/*
 * Spring bean "api" in local scope, giving access to a SettingsDAO built over the injected entity
 * store.
 */
package jetbrains.jetpass.dao.api

import javax.inject.Inject

import jetbrains.exodus.entitystore.PersistentEntityStore

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component("api")
@Scope("local")
open class API @Inject constructor(persistentEntityStore: PersistentEntityStore) {
    val settingsDAO = SettingsDAO(persistentEntityStore)
}
