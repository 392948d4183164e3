package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration

import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

import mu.KotlinLogging

private val logger = KotlinLogging.logger("jetbrains.jetpass.userManagement.persistence.Migrations")

/**
 * Registers the scanned entity types with the store and brings the database up to date: every
 * migration bean runs after the one it follows, each in its own session, and is recorded by name
 * so it does not run again (repair migrations run on every start). A fresh database (no service
 * yet) needs no migration: they are all recorded as applied. A failing migration stops startup.
 */
fun initXodusMetaData() {
    val store = SpringStoreContainer.store
    ((store as? TransientEntityStoreImpl)?.modelMetaData as? ModelMetaDataImpl)?.init()

    val migrations = inChainOrder(SpringUtils.getBeansOfType(MigrationImpl::class.java))
    val applied = legacyTransactional { XdDatabaseMigration.all().toList().map { it.name }.toSet() }
    val isFresh = applied.isEmpty() && legacyTransactional { XdService.all().isEmpty() }
    if (isFresh) {
        legacyTransactional {
            migrations.filter { !it.isRepairMigration }.forEach { record(it) }
        }
        logger.info { "New database: ${migrations.count { !it.isRepairMigration }} migrations recorded as applied" }
    }

    var count = 0
    for (migration in migrations) {
        if (migration.isRepairMigration || (!isFresh && migration.name !in applied)) {
            logger.info { "Applying migration ${migration.name}" }
            try {
                legacyTransactional {
                    migration.apply()
                    if (!migration.isRepairMigration) {
                        record(migration)
                    }
                }
            } catch (e: Exception) {
                throw IllegalStateException("Database migration ${migration.name} failed: ${e.message}", e)
            }
            count++
        }
    }
    logger.info { "Database migrations: $count applied, ${migrations.size} known" }
}

private fun record(migration: MigrationImpl) {
    XdDatabaseMigration.new {
        name = migration.name
    }
}

/**
 * Each migration after the one it follows. Of the migrations that follow the same one, those with
 * fewer migrations depending on them go first (so the branches hanging on a link run before the
 * chain goes on), otherwise in bean order. A migration whose predecessor is not a bean never runs.
 */
private fun inChainOrder(migrations: List<MigrationImpl>): List<MigrationImpl> {
    val known = migrations.toSet()
    val previous = migrations.associateWith { (it as? PluggedMigrationImpl)?.previousMigration }
    val followers = migrations.groupBy { previous[it] }
    val sizes = HashMap<MigrationImpl, Int>()
    fun size(migration: MigrationImpl): Int = sizes.getOrPut(migration) {
        1 + followers[migration].orEmpty().sumOf { size(it) }
    }

    val ordered = mutableListOf<MigrationImpl>()
    fun visit(migration: MigrationImpl) {
        ordered += migration
        followers[migration].orEmpty().sortedBy { size(it) }.forEach { visit(it) }
    }
    followers[null].orEmpty().sortedBy { size(it) }.forEach { visit(it) }

    migrations.filter { previous[it] != null && previous[it] !in known }.forEach {
        logger.warn { "Migration ${it.name} follows ${previous[it]?.name}, which is not a migration bean: it never runs" }
    }
    return ordered
}
