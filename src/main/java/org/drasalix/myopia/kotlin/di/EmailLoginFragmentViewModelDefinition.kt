/*
 * Builds an EmailLoginFragmentViewModel for Koin from use cases for sign-in, password recovery,
 * profile selection, terms and profile creation. It also takes the ServerSharedPreferencesManager,
 * and every dependency is resolved from the passed scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfile
import org.drasalix.myopia.kotlin.domain.uc.user.RecoverPassword
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn
import org.drasalix.myopia.kotlin.presentation.access.login.EmailLoginFragmentViewModel

object EmailLoginFragmentViewModelDefinition : Function2<Scope,DefinitionParameters,EmailLoginFragmentViewModel>{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EmailLoginFragmentViewModel {
        val signin: SignIn = scope.get()
        val recover: RecoverPassword = scope.get()
        val selectProfileBundle: SelectProfile = scope.get()
        // The preferences manager is requested under its concrete type
        // ServerSharedPreferencesManager rather than as UserLocalDataSource, so the scope needs a
        // definition that answers to that exact type.
        val preferencesManager: ServerSharedPreferencesManager = scope.get()
        val obtainTermsCase: ObtainConditions = scope.get()
        val acceptTerms: AcceptTerms = scope.get()
        val createProfileCase: CreateProfile = scope.get()

        // The seven arguments are positional and must stay in the constructor's order.
        return EmailLoginFragmentViewModel(signin,recover,selectProfileBundle, preferencesManager, obtainTermsCase, acceptTerms, createProfileCase)
    }
}
