package jetbrains.jetpass.userManagement.persistence.migration

/**
 * A migration that runs after another one.
 */
abstract class PluggedMigrationImpl : MigrationImpl() {
    abstract var previousMigration: MigrationImpl
}
