package jetbrains.jetpass.dao.api

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import mu.KLogging

class SettingsDAO(private val store: PersistentEntityStore) {
    companion object : KLogging() {
        const val BACKUP_PREFIX = "hub-backup-"
        const val BACKUP_SUFFIX = ".zip"
        const val DEFAULT_BACKUP_FOLDER = "backups"
    }

    /**
     * Writes a zip archive of the database folder into the backup folder: the stored backup
     * location, else a "backups" folder beside the database folder. A relative location is taken
     * beside the database folder too. [fileName] null means "hub-backup-<date-time>.zip".
     * Afterwards only the newest countToKeep of the "hub-backup-*.zip" archives are kept
     * (0 keeps all).
     */
    fun backup(fileName: String?) {
        val databaseFolder = File(store.location).absoluteFile
        val (location, countToKeep) = legacyTransactional {
            XdRoots.backupSettings.let { it.location to it.countToKeep }
        }
        val backupFolder = location?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { File(it) }
            ?.let { if (it.isAbsolute) it else File(databaseFolder.parentFile, it.path) }
            ?: File(databaseFolder.parentFile, DEFAULT_BACKUP_FOLDER)
        check(backupFolder.canonicalFile != databaseFolder.canonicalFile) { "The backup folder can't be the database folder $databaseFolder" }
        Files.createDirectories(backupFolder.toPath())

        val name = fileName ?: BACKUP_PREFIX + SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date()) + BACKUP_SUFFIX
        val archive = File(backupFolder, name)
        val partial = File(backupFolder, "$name.part")

        // The database only appends to its log; a record being written while we copy at worst
        // leaves a torn tail in the copy, which is cut when that copy is opened.
        store.environment.suspendGC()
        try {
            zipFolder(databaseFolder, partial, exclude = backupFolder.canonicalFile)
        } finally {
            store.environment.resumeGC()
        }
        Files.move(partial.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING)
        logger.info { "Database backup written to $archive" }

        rotate(backupFolder, countToKeep)
    }

    private fun zipFolder(folder: File, target: File, exclude: File) {
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            folder.walkTopDown()
                .onEnter { it.canonicalFile != exclude } // a backup folder inside the database folder
                .filter { it.isFile }
                .forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
        }
    }

    private fun rotate(backupFolder: File, countToKeep: Int) {
        if (countToKeep <= 0) return
        val backups = backupFolder.listFiles { f -> f.isFile && f.name.startsWith(BACKUP_PREFIX) && f.name.endsWith(BACKUP_SUFFIX) }
            ?: return
        // Names carry the date and time, so the newest sort last.
        backups.sortedByDescending { it.name }.drop(countToKeep).forEach {
            if (it.delete()) logger.info { "Old backup $it removed" } else logger.warn { "Can't remove old backup $it" }
        }
    }
}
