package jetbrains.jetpass.service.bean

/**
 * A licence as name and key; either is null when not given.
 */
class LicenseSettings(val licenseName: String?, val licenseKey: String?)
