/*
 * Builds a LoginChildViewModel for Koin from the professional configuration use case, the
 * ServerSharedPreferencesManager, profile selection and social sign-in, all resolved from the
 * passed scope. LoginViewModelDefinition resolves the same four types in the same order.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase
import org.drasalix.myopia.kotlin.presentation.access.login.LoginChildViewModel

object LoginChildViewModelDefinition : Function2<Scope, DefinitionParameters, LoginChildViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginChildViewModel {
        // Here the type comes from the explicit type argument to get rather than from a variable
        // annotation; both forms select the same binding.
        val configProfessional = scope.get<GetProfessionalConfiguration>()
        val preferencesManager: ServerSharedPreferencesManager = scope.get()
        val selectProfileBundle: SelectProfile = scope.get()
        val socialLogin: SocialSignInCase = scope.get()

        return LoginChildViewModel(configProfessional, preferencesManager, selectProfileBundle, socialLogin)
    }
}
