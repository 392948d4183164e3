/*
 * Exports Spring beans as JMX MBeans and decides each one's ObjectName. The exporter finds the
 * beans itself and names each through the anonymous naming strategy. That strategy reads the
 * bean's managed-resource annotation through the shared AnnotationJmxAttributeSource bean and
 * prefixes the name with either the JetPass domain or "global".
 */
package jetbrains.hub.server.maintenance.jmx

import javax.management.ObjectName

import jetbrains.jetpass.service.api.JetPassMainApp

import org.springframework.aop.support.AopUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.jmx.export.MBeanExporter
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource
import org.springframework.jmx.export.naming.ObjectNamingStrategy
import org.springframework.jmx.support.RegistrationPolicy

@Configuration
open class JmxSpringBeans {
    @Bean
    @Scope("local")
    open fun mbeanExporter(annotationJmxAttributeSource: AnnotationJmxAttributeSource,
                           jetPass: JetPassMainApp) = MBeanExporter().apply {
        // With autodetect on, the exporter registers every MBean-capable bean in the context, not
        // only ones listed explicitly.
        setAutodetect(true)
        // If an ObjectName is already registered, the exporter skips that bean instead of failing
        // the export.
        setRegistrationPolicy(RegistrationPolicy.IGNORE_EXISTING)
        setNamingStrategy(object : ObjectNamingStrategy {
            override fun getObjectName(bean: Any, beanKey: String): ObjectName {
                // Unwraps AOP proxies so the annotation is looked up on the real class.
                val managedClass = AopUtils.getTargetClass(bean)
                val managedResource = annotationJmxAttributeSource.getManagedResource(managedClass)
                // An annotated objectName takes precedence over the Spring bean key.
                val key = managedResource?.objectName ?: beanKey
                // Beans whose key ends with "_global" are shared across instances
                val isGlobal = beanKey.endsWith("_global")
                // The global test always uses the Spring bean key, even when the name comes from
                // the annotation.
                val instanceName = if (isGlobal) "global" else jetPass.getDomain()
                // For example, key "cache_global" becomes "global.cache", and key "cache" on
                // domain "d1" becomes "d1.cache".
                val beanName = key.removeSuffix("_global")
                return HubJmxObjectNameFactory.createName("mbeans", HubJmxObjectNameFactory.HUB_JMX_DOMAIN, "$instanceName.$beanName")
            }
        })
    }

    @Bean
    open fun annotationJmxAttributeSource() = AnnotationJmxAttributeSource()

    @Bean
    @Scope("local")
    open fun hubConfigExporter() = HubConfigJmxExporter()
}
