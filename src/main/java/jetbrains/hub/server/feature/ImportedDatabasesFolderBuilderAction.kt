/*
 * Declares a String configuration parameter for the imported-databases location under a hub key
 * and a jetpass key, and stores its value as the jetPass import folder.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class ImportedDatabasesFolderBuilderAction(
    private val parameters: HubInternalConfigurationParameters
) : (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        with(builder) {
            key("jetbrains.hub.imported.database.location")
            key("jetbrains.jetpass.imported.database.location")

            apply {
                parameters.jetPass.importFolder = it
            }
        }
    }
}
