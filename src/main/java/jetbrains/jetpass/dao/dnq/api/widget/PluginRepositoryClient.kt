package jetbrains.jetpass.dao.dnq.api.widget

/**
 * Where widgets are fetched from. The URL comes only from configuration (the widgets repository
 * URL parameter); while it is null there is no repository to ask.
 */
object PluginRepositoryClient {
    @Volatile
    var WIDGET_REPOSITORY_URL: String? = null
}
