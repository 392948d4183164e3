package jetbrains.jetpass.dao.api.permissionCache

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Fetched at startup so that it exists before requests are served. Permissions are read from the
 * entities on each check in this server, so there is no cache for it to update.
 */
@Component("permissionCacheUpdater")
@Scope("local")
open class PermissionCacheUpdater
