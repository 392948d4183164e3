/*
 * Builds every permission Hub defines for its own entities through one factory, so that all keys
 * follow a single pattern. Each value is a private HubPermission holding a key derived from the
 * entity type and operation, the display name, the description and a global flag. The list all
 * gathers every value, and HubRoles hands that list whole to the system admin role. Nothing is
 * created or changed after the object initialises, so these are shared, fixed values.
 */
package jetbrains.jetpass.service.bean

import jetbrains.jetpass.api.security.Permission

/**
 * The permissions Hub defines for its own entities.
 */
object HubPermissions {
    /**
     * A plain value holder for Permission; being private, its only instances are the ones this
     * object declares.
     */
    private class HubPermission(
        override val key: String,
        override val name: String,
        override val description: String,
        override val entityType: String,
        override val operation: String,
        override val isGlobal: Boolean
    ) : Permission {
        /**
         * Printing a permission shows its key, for example jetbrains.jetpass.project-read.
         */
        override fun toString() = key
    }

    /**
     * Lowercases the entity type and operation and appends the optional suffix: USER, READ with
     * -self gives jetbrains.jetpass.user-read-self. Without a suffix, two permissions on the same
     * type and operation would get the same key.
     */
    private fun permission(entityType: String, operation: String, isGlobal: Boolean, name: String, description: String, keySuffix: String = ""): Permission =
        HubPermission("jetbrains.jetpass.${entityType.lowercase()}-${operation.lowercase()}$keySuffix", name, description, entityType, operation, isGlobal)

    /**
     * Among the project permissions only creation passes isGlobal true; read, update and delete
     * pass false.
     */
    val createProjectPermission = permission("PROJECT", "CREATE", true, "Create Project", "Create projects")
    val readProjectPermission = permission("PROJECT", "READ", false, "Read Project", "View a project and its settings")
    val updateProjectPermission = permission("PROJECT", "UPDATE", false, "Update Project", "Change a project's settings")
    val deleteProjectPermission = permission("PROJECT", "DELETE", false, "Delete Project", "Delete a project")

    /**
     * Both project-role permissions pass isGlobal false, as the per-project ones above do.
     */
    val createProjectRolePermission = permission("PROJECTROLE", "CREATE", false, "Add Project Role", "Grant roles in a project")
    val deleteProjectRolePermission = permission("PROJECTROLE", "DELETE", false, "Delete Project Role", "Take roles away in a project")

    val createRolePermission = permission("ROLE", "CREATE", true, "Create Role", "Create roles")
    val readRolePermission = permission("ROLE", "READ", true, "Read Role", "View roles and their permissions")
    val updateRolePermission = permission("ROLE", "UPDATE", true, "Update Role", "Change roles")
    val deleteRolePermission = permission("ROLE", "DELETE", true, "Delete Role", "Delete roles")

    val createUserPermission = permission("USER", "CREATE", true, "Create User", "Create user accounts")
    val readUserPermission = permission("USER", "READ", true, "Read User", "View any user's profile")
    /**
     * Same type and operation as readUserPermission; the -self suffix keeps its key distinct from
     * jetbrains.jetpass.user-read.
     */
    val readUserSelfPermission = permission("USER", "READ", true, "Read Self", "View one's own profile", "-self")
    val updateUserPermission = permission("USER", "UPDATE", true, "Update User", "Change any user's profile")
    /**
     * Likewise the suffix separates this key from jetbrains.jetpass.user-update.
     */
    val updateUserSelfPermission = permission("USER", "UPDATE", true, "Update Self", "Change one's own profile", "-self")
    val deleteUserPermission = permission("USER", "DELETE", true, "Delete User", "Delete user accounts")

    val createGroupPermission = permission("GROUP", "CREATE", true, "Create Group", "Create user groups")
    val readGroupPermission = permission("GROUP", "READ", true, "Read Group", "View user groups")
    val updateGroupPermission = permission("GROUP", "UPDATE", true, "Update Group", "Change user groups and their members")
    val deleteGroupPermission = permission("GROUP", "DELETE", true, "Delete Group", "Delete user groups")

    val createServicePermission = permission("SERVICE", "CREATE", true, "Create Service", "Register services")
    val readServicePermission = permission("SERVICE", "READ", true, "Read Service", "View services")
    val updateServicePermission = permission("SERVICE", "UPDATE", true, "Update Service", "Change services")
    val deleteServicePermission = permission("SERVICE", "DELETE", true, "Delete Service", "Delete services")

    val createAuthProviderPermission = permission("AUTHMODULE", "CREATE", true, "Create Auth Module", "Add auth modules")
    val readAuthProviderPermission = permission("AUTHMODULE", "READ", true, "Read Auth Module", "View auth modules")
    val updateAuthProviderPermission = permission("AUTHMODULE", "UPDATE", true, "Update Auth Module", "Change auth modules")
    val deleteAuthProviderPermission = permission("AUTHMODULE", "DELETE", true, "Delete Auth Module", "Delete auth modules")

    /**
     * Gets key jetbrains.jetpass.system-admin; it and the read permission below are the only
     * SYSTEM ones.
     */
    val lowLevelJetPassAdminPermission = permission("SYSTEM", "ADMIN", true, "Low-level Admin Write", "Change system settings (backups, mail, licences)")
    val readLowLevelJetPassAdminPermission = permission("SYSTEM", "READ", true, "Low-level Admin Read", "View system settings")

    /**
     * Holds all thirty permissions above, grouped by entity type; since the system admin role
     * takes this list, a permission left out here is not in that role.
     */
    val all: List<Permission> = listOf(
        createProjectPermission, readProjectPermission, updateProjectPermission, deleteProjectPermission,
        createProjectRolePermission, deleteProjectRolePermission,
        createRolePermission, readRolePermission, updateRolePermission, deleteRolePermission,
        createUserPermission, readUserPermission, readUserSelfPermission, updateUserPermission, updateUserSelfPermission, deleteUserPermission,
        createGroupPermission, readGroupPermission, updateGroupPermission, deleteGroupPermission,
        createServicePermission, readServicePermission, updateServicePermission, deleteServicePermission,
        createAuthProviderPermission, readAuthProviderPermission, updateAuthProviderPermission, deleteAuthProviderPermission,
        lowLevelJetPassAdminPermission, readLowLevelJetPassAdminPermission
    )
}
