package jetbrains.hub.server.maintenance.jmx

/**
 * Standard MBean interface of [HubConfigJmxExporter]: its one attribute is "Config".
 */
interface HubConfigJmxExporterMBean {
    fun getConfig(): Iterable<String>
}
