package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

/**
 * When and where backups are written, and how many are kept.
 */
class XdBackupSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBackupSettings>()

    var cronExpression by xdStringProp()
    var countToKeep by xdIntProp()

    /**
     * The backup folder.
     */
    var location by xdStringProp()
}
