/*
 * Spring configuration that creates one Dropwizard metric registry, a JMX reporter publishing it
 * under the Hub domain with ordered object names, and an AuthMetrics implementation that marks
 * meters in that registry.
 */
package jetbrains.hub.server.maintenance.jmx

import com.codahale.metrics.JmxReporter
import com.codahale.metrics.MetricRegistry
import jetbrains.jetpass.auth.module.dnq.metrics.AuthMetrics
import jetbrains.jetpass.service.api.JetPassMainApp
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope

@Configuration
open class JmxDropwizardBeans {
    @Bean
    open fun metricsRegistry(): MetricRegistry = MetricRegistry()

    @Bean
    open fun jmxReporter(metricsRegistry: MetricRegistry): JmxReporter = JmxReporter
            .forRegistry(metricsRegistry)
            .inDomain(HubJmxObjectNameFactory.HUB_JMX_DOMAIN)
            .createsObjectNamesWith(HubJmxObjectNameFactory)
            .build()
            .apply { start() }

    @Bean
    @Scope("local")
    open fun authMetrics(metricsRegistry: MetricRegistry, jetPass: JetPassMainApp): AuthMetrics {
        // Meters are looked up by name on each call: the registry creates a meter on first use and
        // returns the same one afterwards.
        return AuthMetricsFactory(jetPass, metricsRegistry)
    }

    private class AuthMetricsFactory(
        val jetPass: JetPassMainApp,
        val metricsRegistry: MetricRegistry
    ) : AuthMetrics {
        override fun incLoginMeter(authType: String) {
            // Names get the instance domain as prefix, e.g. authType "oauth.v2" on a non-hosted
            // instance gives "local.Login.oauth_v2.Total"; dots are replaced because the name
            // factory splits on dots into ordered key parts.
            metricsRegistry.meter(jetPass.getBeanName("Login.${authType.normalizeAuthType()}.Total")).mark()
        }

        override fun incFailedLoginMeter(authType: String) {
            metricsRegistry.meter(jetPass.getBeanName("Login.${authType.normalizeAuthType()}.Failed")).mark()
        }

        override fun incPermanentTokenClientsUsage() {
            metricsRegistry.meter(jetPass.getBeanName("PermanentToken.Clients.Usage")).mark()
        }

        private fun String.normalizeAuthType() = replace(".", "_")
    }
}
