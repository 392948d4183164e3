package jetbrains.jetpass.pojo.api.feature

/**
 * A feature flag's state as written through JetPassFeatureDAO.update.
 */
abstract class FeatureImpl {
    var enabled: Boolean = false
}
