package jetbrains.hub.server.maintenance.jmx

import com.codahale.metrics.ObjectNameFactory
import javax.management.MalformedObjectNameException
import javax.management.ObjectName
import jetbrains.jetpass.service.api.JetPassMainApp

object HubJmxObjectNameFactory : ObjectNameFactory {

    val HUB_JMX_DOMAIN = "jetbrains.hub"

    /**
     * The type argument is ignored; only the domain and bean name shape the object name.
     */
    override fun createName(type: String, domain: String, beanName: String) = try {
        createNameUnsafe(domain, beanName)
    } catch (malformedObjectName: MalformedObjectNameException) {
        // retry with each part of the bean name quoted
        createNameUnsafe(domain, beanName.split(".").joinToString(".", transform = ObjectName::quote))
    }

    @Throws(MalformedObjectNameException::class)
    private fun createNameUnsafe(domain: String, beanName: String): ObjectName {
        // For example, "local.Login.Total" becomes "000=local, 001=Login, 002=Total".
        val sortedFollowedWithNumbered = beanName
                .split(".")
                .mapIndexed { i, part -> "%03d=".format(i) + part }
                .joinToString(", ")
        // format parts of bean's name to ensure mbeans will be shown in proper order in jconsole
        return ObjectName("$domain: $sortedFollowedWithNumbered")
    }
}

fun JetPassMainApp.getDomain(): String {
    // A hosted instance without a domain still gets a fixed placeholder name.
    return if (isHostedInstance) hostedInstanceDomain ?: "domain_name_is_missing" else "local"
}

fun JetPassMainApp.getBeanName(name: String) = "${getDomain()}.$name"
