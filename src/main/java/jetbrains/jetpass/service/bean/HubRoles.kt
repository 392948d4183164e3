/*
 * Declares Hub's installed roles as fixed values, each a key, a display name and a list of
 * HubPermissions entries. The system admin role takes HubPermissions.all, so it follows that list;
 * the other roles name their permissions one by one.
 */
package jetbrains.jetpass.service.bean

import jetbrains.jetpass.api.security.Permission

/**
 * The roles Hub installs.
 */
object HubRoles {
    class Role(val key: String, private val roleName: String, val permissions: List<Permission>) {
        /**
         * Exposes the display name as getName; toString returns the same text.
         */
        fun getName(): String = roleName

        override fun toString() = roleName
    }

    val systemAdminRole = Role("system-admin", "System Admin", HubPermissions.all)

    val developerRole = Role("developer", "Developer", listOf(
        HubPermissions.readProjectPermission,
        HubPermissions.updateProjectPermission,
        HubPermissions.readUserPermission,
        HubPermissions.readUserSelfPermission,
        HubPermissions.updateUserSelfPermission,
        HubPermissions.readGroupPermission,
        HubPermissions.readServicePermission,
        HubPermissions.readRolePermission
    ))

    val observerRole = Role("observer", "Observer", listOf(
        HubPermissions.readProjectPermission,
        HubPermissions.readUserSelfPermission,
        HubPermissions.updateUserSelfPermission
    ))

}
