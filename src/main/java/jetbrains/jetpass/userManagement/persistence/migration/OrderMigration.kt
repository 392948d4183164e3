package jetbrains.jetpass.userManagement.persistence.migration

/**
 * A named point in the migration chain. It changes nothing itself; migrations hang on it to run
 * after everything before it.
 */
class OrderMigration(name: String, override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    init {
        this.name = name
    }

    override fun apply() {
    }
}
