package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import mu.KLogging

/**
 * When the root service has no host service, or one named YouTrack that is not the only service of
 * that name, the host service becomes the one service named YouTrack. Nothing changes when there
 * is no such service or more than one.
 */
class FindCorrectYouTrackHostServiceByName(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        val rootService = XdService.query(XdService::isRoot eq true).firstOrNull() ?: return
        val current = rootService.hostService
        if (current != null && !isYouTrack(current)) {
            return
        }
        val youTracks = XdService.all().asSequence().filter { it != rootService && isYouTrack(it) }.toList()
        val youTrack = youTracks.singleOrNull()
        if (youTrack == null) {
            if (youTracks.size > 1) {
                logger.warn { "${youTracks.size} services are named $YOUTRACK; the host service is left as it is" }
            }
            return
        }
        if (youTrack != current) {
            logger.info { "Host service set to ${youTrack.name} (${youTrack.uuid})" }
            rootService.hostService = youTrack
        }
    }

    private fun isYouTrack(service: XdService) = service.name.trim().equals(YOUTRACK, ignoreCase = true)

    companion object : KLogging() {
        const val YOUTRACK = "YouTrack"
    }
}
