/*
 * Builds an ActivityHomeViewModel for Koin from seven session, profile and user use cases, each
 * resolved from the passed scope before the constructor is called.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.DeleteProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileDataSync
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceStart
import org.drasalix.myopia.kotlin.domain.uc.user.Logout
import org.drasalix.myopia.kotlin.domain.uc.user.SendUrlCampaign
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeViewModel

object ActivityHomeViewModelDefinition : Function2<Scope, DefinitionParameters, ActivityHomeViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ActivityHomeViewModel {
        // All seven lookups run on every invoke call before the view model exists, so one missing
        // binding stops the whole construction.
        val logout: Logout = scope.get()
        val userAccess: UserAccess = scope.get()
        val profileDataSyncCase: GetProfileDataSync = scope.get()
        val deleteProfileCase: DeleteProfile = scope.get()
        val editProfileCase: EditProfile = scope.get()
        val sendUrlCampaignCase: SendUrlCampaign = scope.get()
        val lendDeviceStartCase: LendDeviceStart = scope.get()

        // The positional order matches the constructor: logout and userAccess first, then the
        // three profile cases, then the campaign and device-lend cases.
        return ActivityHomeViewModel(
            logout,
            userAccess,
            profileDataSyncCase,
            deleteProfileCase,
            editProfileCase,
            sendUrlCampaignCase,
            lendDeviceStartCase
        )
    }
}
