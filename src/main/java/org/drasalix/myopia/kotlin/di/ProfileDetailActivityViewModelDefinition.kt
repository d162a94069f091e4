/*
 * Builds a ProfileDetailActivityViewModel for Koin from the ServerSharedPreferencesManager and the
 * Logout use case, both resolved in the passed scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.user.Logout
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivityViewModel

object ProfileDetailActivityViewModelDefinition : Function2<Scope, DefinitionParameters, ProfileDetailActivityViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileDetailActivityViewModel {
        val preferencesManager = scope.get<ServerSharedPreferencesManager>()
        val logout: Logout = scope.get()
        // The preferences manager comes first and logout second, matching the constructor's
        // positional order.
        return ProfileDetailActivityViewModel(preferencesManager,logout)
    }
}
