package jetbrains.jetpass.userManagement.persistence.migration

/*
 * The earlier links of the migration chain. They brought databases of older versions to the layout
 * that the entities of this version are written for; a database this version can open has nothing
 * left for them to change, so they only keep their place (and name) in the chain.
 */

class MoveRootServiceToSpecialRootService : MigrationImpl() {
    companion object {
        /**
         * The name of Hub's own (root) service.
         */
        const val JETPASS_DEFAULT_SERVICE_NAME = "Hub"
    }

    override fun apply() {
    }
}

class ReplaceGlobalTeamWithGroup(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class SetHostService(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class AddGroupResource(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class DefineVCSUserNames(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class CheckAllUserDetailsAssociated(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class InstallDefaultHubRoles(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class AddAllUsersGroupResource(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class ClearJPAvatarAssociation(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class FixBrokenResourceKeyIndex(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class ValidateDefaultRoleServiceKeyIndex(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}

class RemoveEventsAboutDeletedEntityTypes(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
    }
}
