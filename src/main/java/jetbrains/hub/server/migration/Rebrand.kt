/*
 * Replaces the root service's stored icon with the running JetPass service's current icon. It
 * parses the icon URL as a data URI, deletes the old persistent icon file and stores the parsed
 * data as a new file.
 */
package jetbrains.hub.server.migration

import com.intellij.hub.core.data.uri.DataURI

import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.toPersistentFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

class Rebrand(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    val jetPass by SpringUtils.bean<JetPassMainAppImpl>()

    override fun apply() {

        val iconUrl = jetPass.jetPassService.iconUrl
        val dataUri = DataURI.parse(iconUrl)
        val rootService = XdRoots.rootService
        val rootServiceIcon = rootService.icon

        rootServiceIcon?.delete()
        // When the parse yields null, the icon is set to null after the old file was already
        // deleted.
        rootService.icon = dataUri?.toPersistentFile()
    }
}
