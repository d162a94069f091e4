/*
 * Builds a LoginViewModel for Koin from the same four dependency types as
 * LoginChildViewModelDefinition, resolved in the same order.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase
import org.drasalix.myopia.kotlin.presentation.access.login.LoginViewModel

object LoginViewModelDefinition : Function2<Scope, DefinitionParameters, LoginViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginViewModel {
        val configProfessional = scope.get<GetProfessionalConfiguration>()
        val preferencesManager: ServerSharedPreferencesManager = scope.get()
        val selectProfileBundle: SelectProfile = scope.get()
        val socialLogin: SocialSignInCase = scope.get()

        // The arguments go in by position: professional configuration, preferences manager,
        // profile selection, then social sign-in.
        return LoginViewModel(configProfessional, preferencesManager, selectProfileBundle, socialLogin)
    }
}
