package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import org.reflections.vfs.Vfs

class InstallBundledWidgets(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    init {
        isRepairMigration = true
    }

    override fun apply() {
        // Widgets are read from the classpath directory jetbrains/hub/widgets, resolved through
        // this class's loader.
        val widgetDirectory = Vfs.fromURL(this::class.java.classLoader.getResource("jetbrains/hub/widgets"))
        try {
            // every widget file is read in full
            widgetDirectory.files.map { file ->
                file.openInputStream().use { it.buffered().readBytes() }
            }
        } finally {
            // a directory inside a jar holds the archive open until closed
            widgetDirectory.close()
        }
    }
}
