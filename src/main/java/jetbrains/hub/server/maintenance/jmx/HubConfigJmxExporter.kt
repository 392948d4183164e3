/*
 * Exposes configuration parameters over JMX as a sorted list of their string forms, skipping
 * parameters whose value is null and any blank strings.
 */
package jetbrains.hub.server.maintenance.jmx

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameter
import org.springframework.jmx.export.annotation.ManagedResource

@ManagedResource(objectName = "Configuration")
class HubConfigJmxExporter : HubConfigJmxExporterMBean {
    var params: Iterable<ConfigurationParameter<out Any>> = listOf()

    override fun getConfig(): Iterable<String> = params
            .mapNotNull { p -> if (p.value == null) null else p.toString() }
            .filter(String::isNotBlank)
            .sorted()
}
