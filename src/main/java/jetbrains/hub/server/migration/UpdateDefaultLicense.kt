/*
 * Replaces an outdated free license key in the stored license settings. Each settings entity whose
 * key exactly equals the hard-coded old key gets the current free license key from the injected
 * main app, and other keys stay as they are.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.asSequence

class UpdateDefaultLicense(
    override var previousMigration: MigrationImpl
) :  PluggedMigrationImpl() {

    val jetPass: JetPassMainAppImpl by bean()

    override fun apply() {
        val oldFreeLicense =
            "1763bde8c15b6cf75b7cd1b406713502afa41d3e13c47b81fffe7a77ce3ffacecad02eea897218c4c138edf2624a037980371347463416d09a560f4d3f7cbbb598db7ddffbe743603191a4f03bb88dd11d42cb96adba2e8503f213091e071d926f1d940119c5ca72900ff4c8c46a398171d652c0b4200420b56f6f01e92650fd9"
        // The matches are copied into a list before any key changes, so the loop does not edit
        // entities while still walking the query.
        for (license in XdLicenseSettings.all().asSequence().filter { it.licenseKey == oldFreeLicense }.toList()) {
            license.licenseKey = jetPass.freeLicenseSettings.licenseKey
        }
    }
}
