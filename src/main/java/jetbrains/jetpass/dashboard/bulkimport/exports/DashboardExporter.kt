package jetbrains.jetpass.dashboard.bulkimport.exports

import java.io.File
import java.io.IOException

import com.fasterxml.jackson.databind.ObjectMapper

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Imports the dashboards of the legacy dashboard service into XdDashboard entities.
 *
 * The legacy data folder holds:
 * - one `*.json` file per dashboard: `{"name": "...", "owner": "<login>", "data": <any JSON>}`.
 *   `name` is required; `owner` is the login of a user (unknown or absent: no owner); `data` is the
 *   dashboard's layout, stored as JSON text.
 * - optionally `services.txt`: the ids of the services registered for the legacy dashboard
 *   service, one per line. Once the import is done they are obsolete and removeObsoleteServices
 *   deletes them.
 *
 * The import runs once; the XdDashboardImport entity remembers it. Forced, it runs again and
 * replaces the dashboards imported before.
 */
@Component("dashboardExporter")
@Scope("local")
open class DashboardExporter {
    companion object : KLogging() {
        const val SERVICES_FILE = "services.txt"
    }

    private val mapper = ObjectMapper()

    /**
     * Imports the dashboards in [folder] (null: nothing), [batch] dashboards per transaction.
     */
    fun exportFrom(folder: String?, force: Boolean, batch: Int) {
        if (folder == null) return
        val dir = File(folder).absoluteFile
        if (!dir.isDirectory) {
            logger.warn { "Legacy dashboard data folder $dir not found, nothing imported" }
            return
        }
        val importedBefore = legacyTransactional { XdDashboardImport.findOrNull() != null }
        if (importedBefore && !force) {
            logger.info { "Legacy dashboards were imported before, $dir is not imported again" }
            return
        }

        // Dashboards of an earlier (forced over, or unfinished) import are replaced, not doubled.
        legacyTransactional {
            XdDashboard.query(XdDashboard::imported eq true).toList().forEach { it.delete() }
        }

        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
        var count = 0
        files.chunked(maxOf(batch, 1)).forEach { chunk ->
            legacyTransactional {
                chunk.forEach { if (importDashboard(it)) count++ }
            }
        }

        val servicesFile = File(dir, SERVICES_FILE)
        val serviceIds = if (servicesFile.isFile) servicesFile.readLines().map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
        legacyTransactional {
            val marker = XdDashboardImport.findOrNull() ?: XdDashboardImport.new()
            marker.obsoleteServiceIds = serviceIds.joinToString("\n")
        }
        logger.info { "$count of ${files.size} legacy dashboard(s) imported from $dir" }
    }

    private fun importDashboard(file: File): Boolean {
        val json = try {
            mapper.readTree(file)
        } catch (e: IOException) {
            logger.warn(e) { "Legacy dashboard file $file can't be read, skipped" }
            return false
        }
        val name = json?.get("name")?.takeIf { it.isTextual }?.asText()
        if (name.isNullOrBlank()) {
            logger.warn { "Legacy dashboard file $file has no name, skipped" }
            return false
        }
        val ownerLogin = json.get("owner")?.takeIf { it.isTextual }?.asText()
        val owner = ownerLogin?.let { XdBaseUser.query(XdBaseUser::login eq it).firstOrNull() }
        if (ownerLogin != null && owner == null) {
            logger.warn { "Owner [$ownerLogin] of legacy dashboard [$name] not found, imported without owner" }
        }
        XdDashboard.new {
            this.name = name
            this.owner = owner
            this.data = json.get("data")?.toString()
            this.imported = true
        }
        return true
    }

    /**
     * Deletes the legacy dashboard services named by the import (never the root service).
     */
    fun removeObsoleteServices() {
        legacyTransactional {
            val ids = XdDashboardImport.findOrNull()?.obsoleteServiceIds.orEmpty().lines().filter { it.isNotBlank() }
            ids.forEach { id ->
                val service = XdService.query(XdService::uuid eq id).firstOrNull()
                if (service != null && !service.isRoot) {
                    logger.info { "Obsolete legacy dashboard service [$id] removed" }
                    service.delete()
                }
            }
        }
    }
}
