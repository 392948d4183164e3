@file:JvmName("HubJmxObjectNameFactoryKt")

package jetbrains.hub.server.maintenance.jmx

import jetbrains.jetpass.service.api.JetPassMainApp

fun JetPassMainApp.getDomain(): String {
    val isHosted = isHostedInstance
    val domain = hostedInstanceDomain
    // A hosted instance without a domain still gets a fixed placeholder name.
    return if (isHosted) domain ?: "domain_name_is_missing" else "local"
}

fun JetPassMainApp.getBeanName(name: String) = "${getDomain()}.$name"
