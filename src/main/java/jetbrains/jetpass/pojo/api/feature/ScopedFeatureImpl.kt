package jetbrains.jetpass.pojo.api.feature

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

/**
 * A feature that is on only for the members (direct or through subgroups) of the given groups.
 */
class ScopedFeatureImpl : FeatureImpl() {
    var scopes: List<XdBaseUserGroup> = emptyList()
}
