/*
 * Stores each given string in PluginRepositoryClient's mutable WIDGET_REPOSITORY_URL, state shared
 * with every other reader.
 */
package jetbrains.hub.server.feature

import jetbrains.jetpass.dao.dnq.api.widget.PluginRepositoryClient

object WidgetsRepositoryUrlSetter: (String) -> Unit {

    override fun invoke(value: String) {
        PluginRepositoryClient.WIDGET_REPOSITORY_URL = value
    }
}
