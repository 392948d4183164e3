/*
 * Registers Hub server data migrations as Spring beans and wires each one to the migration it must
 * run after. Spring resolves every factory parameter to an existing bean, so the predecessor links
 * form a tree: the OrderMigration injected as order6 feeds CleanInvalidOpenIdURLPatterns, which in
 * turn feeds GoogleOpenIDToPlus. Factories that name the same predecessor produce siblings, and
 * these links alone set no order among them.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.migration.AddAllUsersGroupResource
import jetbrains.jetpass.userManagement.persistence.migration.AddGroupResource
import jetbrains.jetpass.userManagement.persistence.migration.CheckAllUserDetailsAssociated
import jetbrains.jetpass.userManagement.persistence.migration.ClearJPAvatarAssociation
import jetbrains.jetpass.userManagement.persistence.migration.DefineVCSUserNames
import jetbrains.jetpass.userManagement.persistence.migration.FixBrokenResourceKeyIndex
import jetbrains.jetpass.userManagement.persistence.migration.InstallDefaultHubRoles
import jetbrains.jetpass.userManagement.persistence.migration.OrderMigration
import jetbrains.jetpass.userManagement.persistence.migration.RemoveEventsAboutDeletedEntityTypes
import jetbrains.jetpass.userManagement.persistence.migration.ReplaceGlobalTeamWithGroup
import jetbrains.jetpass.userManagement.persistence.migration.SetHostService
import jetbrains.jetpass.userManagement.persistence.migration.ValidateDefaultRoleServiceKeyIndex

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration("hub-server-migration-beans")
open class MigrationBeans {

    /**
     * Each bean takes the migration it must follow and passes it on as previousMigration.
     */
    @Bean
    open fun cleanInvalidOpenIdURLPatterns(order6: OrderMigration): CleanInvalidOpenIdURLPatterns {
        // order6, order7 and order8 all have type OrderMigration, so the parameter name is what
        // selects the bean; renaming one can inject a different predecessor or make the injection
        // ambiguous.
        return CleanInvalidOpenIdURLPatterns(order6)
    }

    @Bean
    open fun googleOpenIDToPlus(cleanInvalidOpenIdURLPatterns: CleanInvalidOpenIdURLPatterns): GoogleOpenIDToPlus {
        // Takes the CleanInvalidOpenIdURLPatterns bean as its predecessor, so it runs after that
        // step on the order6 branch.
        return GoogleOpenIDToPlus(cleanInvalidOpenIdURLPatterns)
    }

    @Bean
    open fun fixAuthModulesOfAuthUserDetails(fixBrokenResourceKeyIndex: FixBrokenResourceKeyIndex): FixAuthModulesOfAuthUserDetails {
        return FixAuthModulesOfAuthUserDetails(fixBrokenResourceKeyIndex)
    }

    @Bean
    open fun setDefaultScopeToAllGitHubAuthModules(clearJPAvatarAssociation: ClearJPAvatarAssociation): SetDefaultScopeToAllGitHubAuthModules {
        return SetDefaultScopeToAllGitHubAuthModules(clearJPAvatarAssociation)
    }

    @Bean
    open fun markAllCurrentOAuth2SettingsAsOld(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes): MarkAllCurrentOAuth2SettingsAsOld {
        return MarkAllCurrentOAuth2SettingsAsOld(removeEventsAboutDeletedEntityTypes).apply {
            // The name is set right after construction, before Spring hands out the bean; its
            // package prefix differs from this class's package, so the name does not follow where
            // the class lives.
            name = "jetbrains.jetpass.server.migration.MarkAllCurrentOAuth2SettingsAsOld"
        }
    }

    @Bean
    open fun setGroupResourceHomeUrl(addGroupResourceMigration: AddGroupResource) = SetGroupResourceHomeUrl(addGroupResourceMigration).apply {
        // Uses the same apply pattern to set a literal name with a numeric suffix, so the name is
        // not derived from the class.
        name = "SetGroupResourceHomeUrl.5"
    }

    @Bean
    open fun renamePermissionsMigration(defineVCSUserNames: DefineVCSUserNames) =
        RenamePermissionsMigration(defineVCSUserNames)

    @Bean
    open fun findCorrectHostService(setHostService: SetHostService) = FindCorrectHostService(setHostService)

    /**
     * This factory, the four that follow and markAllCurrentOAuth2SettingsAsOld all take
     * RemoveEventsAboutDeletedEntityTypes, so they are six siblings behind one predecessor.
     */
    @Bean
    open fun updateDefaultLicense(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) = UpdateDefaultLicense(removeEventsAboutDeletedEntityTypes)

    @Bean
    open fun findCorrectYouTrackHostServiceByName(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) = FindCorrectYouTrackHostServiceByName(
        removeEventsAboutDeletedEntityTypes
    )

    @Bean
    open fun fixIncorrectBannedField(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) = FixIncorrectBannedField(removeEventsAboutDeletedEntityTypes)

    @Bean
    open fun fixVCSUserNames(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) = FixVCSUserNames(removeEventsAboutDeletedEntityTypes)

    @Bean
    open fun rebrand(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) = Rebrand(removeEventsAboutDeletedEntityTypes)

    @Bean
    open fun removeDoubledServiceChildren(order7: OrderMigration) = RemoveDoubledServiceChildren(order7)

    /**
     * fixAllApplicationBackLinks and cleanAllLostContacts share order8, while
     * removeDoubledServiceChildren above takes order7.
     */
    @Bean
    open fun fixAllApplicationBackLinks(order8: OrderMigration) = FixAllApplicationBackLinks(order8)

    @Bean
    open fun cleanAllLostContacts(order8: OrderMigration) = CleanAllLostContacts(order8)

    @Bean
    open fun grantExplicitLicensesToUsers(clearJPAvatarAssociation: ClearJPAvatarAssociation) = GrantExplicitLicensesToUsers(clearJPAvatarAssociation)

    @Bean
    open fun wipeOldApprovedScopes(fixBrokenResourceKeyIndex: FixBrokenResourceKeyIndex) = WipeOldApprovedScopes(fixBrokenResourceKeyIndex)

    @Bean
    open fun introduceFineGrainedPermissions(checkAllUserDetailsAssociated: CheckAllUserDetailsAssociated) = IntroduceFineGrainedPermissions(checkAllUserDetailsAssociated)

    @Bean
    open fun replaceProfilePermissionWithSelfPermissions(installDefaultHubRoles: InstallDefaultHubRoles) = ReplaceProfilePermissionWithSelfPermissions(installDefaultHubRoles)

    @Bean
    open fun updateNewDeleteUserAndReadLowPermissions(addAllUsersGroupResource: AddAllUsersGroupResource) = UpdateNewDeleteUserAndReadLowPermissions(addAllUsersGroupResource)

    /**
     * Chained after ValidateDefaultRoleServiceKeyIndex rather than after
     * markAllCurrentOAuth2SettingsAsOld, so these links do not place it behind the migration it is
     * named after.
     */
    @Bean
    open fun rollbackMarkAllCurrentOAuth2SettingsAsOld(validateDefaultRoleServiceKeyIndex: ValidateDefaultRoleServiceKeyIndex) = RollbackMarkAllCurrentOAuth2SettingsAsOld(validateDefaultRoleServiceKeyIndex)

    @Bean
    open fun installBundledWidgets(replaceGlobalTeamWithGroup: ReplaceGlobalTeamWithGroup) = InstallBundledWidgets(replaceGlobalTeamWithGroup)
}
