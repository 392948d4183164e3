package jetbrains.jetpass.userManagement.persistence.migration

/**
 * A database migration. It is recorded by name once applied (the class name unless set), and is
 * not applied again; a repair migration is applied on every start.
 */
abstract class MigrationImpl {
    open var name: String = javaClass.name

    var isRepairMigration: Boolean = false

    abstract fun apply()

    override fun toString() = name
}
