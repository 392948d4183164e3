package jetbrains.jetpass.pojo.api.feature

/**
 * A feature that is on or off for everyone.
 */
class SystemFeatureImpl : FeatureImpl()
