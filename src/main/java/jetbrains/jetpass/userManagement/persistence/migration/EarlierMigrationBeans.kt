package jetbrains.jetpass.userManagement.persistence.migration

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The earlier links of the migration chain, each passed the one before it. The migrations of
 * jetbrains.hub.server.migration.MigrationBeans hang on these.
 */
@Configuration("user-management-migration-beans")
open class EarlierMigrationBeans {

    @Bean
    open fun moveRootServiceToSpecialRootService() = MoveRootServiceToSpecialRootService()

    @Bean
    open fun replaceGlobalTeamWithGroup(moveRootServiceToSpecialRootService: MoveRootServiceToSpecialRootService) =
        ReplaceGlobalTeamWithGroup(moveRootServiceToSpecialRootService)

    @Bean
    open fun order6(replaceGlobalTeamWithGroup: ReplaceGlobalTeamWithGroup) = OrderMigration("order6", replaceGlobalTeamWithGroup)

    @Bean
    open fun setHostService(order6: OrderMigration) = SetHostService(order6)

    @Bean
    open fun addGroupResource(setHostService: SetHostService) = AddGroupResource(setHostService)

    @Bean
    open fun defineVCSUserNames(addGroupResource: AddGroupResource) = DefineVCSUserNames(addGroupResource)

    @Bean
    open fun checkAllUserDetailsAssociated(defineVCSUserNames: DefineVCSUserNames) = CheckAllUserDetailsAssociated(defineVCSUserNames)

    @Bean
    open fun installDefaultHubRoles(checkAllUserDetailsAssociated: CheckAllUserDetailsAssociated) = InstallDefaultHubRoles(checkAllUserDetailsAssociated)

    @Bean
    open fun addAllUsersGroupResource(installDefaultHubRoles: InstallDefaultHubRoles) = AddAllUsersGroupResource(installDefaultHubRoles)

    @Bean
    open fun clearJPAvatarAssociation(addAllUsersGroupResource: AddAllUsersGroupResource) = ClearJPAvatarAssociation(addAllUsersGroupResource)

    @Bean
    open fun fixBrokenResourceKeyIndex(clearJPAvatarAssociation: ClearJPAvatarAssociation) = FixBrokenResourceKeyIndex(clearJPAvatarAssociation)

    @Bean
    open fun removeEventsAboutDeletedEntityTypes(fixBrokenResourceKeyIndex: FixBrokenResourceKeyIndex) =
        RemoveEventsAboutDeletedEntityTypes(fixBrokenResourceKeyIndex)

    @Bean
    open fun validateDefaultRoleServiceKeyIndex(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) =
        ValidateDefaultRoleServiceKeyIndex(removeEventsAboutDeletedEntityTypes)

    @Bean
    open fun order7(validateDefaultRoleServiceKeyIndex: ValidateDefaultRoleServiceKeyIndex) = OrderMigration("order7", validateDefaultRoleServiceKeyIndex)

    @Bean
    open fun order8(order7: OrderMigration) = OrderMigration("order8", order7)
}
