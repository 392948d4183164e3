package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList

/**
 * Every resource, permission and default role a service (application) lists links back to that
 * service: the missing or wrong `service` links are set.
 */
class FixAllApplicationBackLinks(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        RefactoringUtil.doUnit(
            {
                XdService.all().toList().flatMap { service ->
                    (service.resources.toList() + service.permissions.toList() + service.defaultRoles.toList())
                        .filter { !linksTo(it, service) }
                        .map { it to service }
                }
            },
            { (child, service) ->
                child.entity.setLink(SERVICE_LINK, service.entity)
            },
            "Fixed %d back link(s) of service children"
        )
    }

    // Read raw, since a missing link would fail the typed (required) property.
    private fun linksTo(child: XdEntity, service: XdService) = child.entity.getLink(SERVICE_LINK)?.getId() == service.entity.getId()

    companion object {
        const val SERVICE_LINK = "service"
    }
}
