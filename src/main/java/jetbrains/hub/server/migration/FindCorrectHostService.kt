package jetbrains.hub.server.migration

import java.net.URI

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import mu.KLogging

/**
 * Sets the root service's host service to the service Hub runs inside: the other service whose
 * home URL is on the same scheme, host and port as Hub's and whose path contains Hub's path (the
 * deepest one when several do). Nothing changes when no service is found.
 */
class FindCorrectHostService(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        val rootService = XdService.query(XdService::isRoot eq true).firstOrNull() ?: return
        val hubUrl = rootService.homeUrl?.let { parse(it) } ?: return
        val hostService = XdService.all().asSequence()
            .filter { it != rootService }
            .mapNotNull { service -> service.homeUrl?.let { parse(it) }?.takeIf { hosts(it, hubUrl) }?.let { service to it } }
            .maxByOrNull { (_, url) -> url.path.length }
            ?.first
        if (hostService != null && hostService != rootService.hostService) {
            logger.info { "Host service changed from ${rootService.hostService?.name} to ${hostService.name}" }
            rootService.hostService = hostService
        }
    }

    private fun parse(url: String): URI? =
        try {
            URI(url.trim()).takeIf { it.isAbsolute && it.host != null }
        } catch (e: Exception) {
            null
        }

    private fun hosts(serviceUrl: URI, hubUrl: URI): Boolean {
        val servicePath = serviceUrl.path.orEmpty().trimEnd('/')
        val hubPath = hubUrl.path.orEmpty().trimEnd('/')
        return serviceUrl.scheme.equals(hubUrl.scheme, ignoreCase = true) &&
            serviceUrl.host.equals(hubUrl.host, ignoreCase = true) &&
            port(serviceUrl) == port(hubUrl) &&
            (hubPath == servicePath || hubPath.startsWith("$servicePath/"))
    }

    private fun port(url: URI): Int = when {
        url.port != -1 -> url.port
        url.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }

    companion object : KLogging()
}
