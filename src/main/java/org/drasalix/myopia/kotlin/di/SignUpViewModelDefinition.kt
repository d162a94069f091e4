/*
 * Supplies a Koin factory for the sign-up fragment's view model. It resolves four use cases from
 * the scope on each call, for sign-up, the conditions and terms steps, and Google sign-in.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.user.GoogleSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.SignUp
import org.drasalix.myopia.kotlin.presentation.access.signup.SignUpFragmentViewModel

internal object SignUpViewModelDefinition : Function2<Scope, DefinitionParameters, SignUpFragmentViewModel> {
    override fun invoke(
            scope: Scope,
            parameters: DefinitionParameters
    ): SignUpFragmentViewModel {
        // Koin throws here if any of these types has no definition.
        val signUp = scope.get<SignUp>()
        val conditions = scope.get<ObtainConditions>()
        val terms = scope.get<AcceptTerms>()
        val googleSignIn = scope.get<GoogleSignInCase>()
        // Arguments are matched by position, so this order must track the constructor.
        return SignUpFragmentViewModel(signUp, conditions, terms, googleSignIn)
    }
}
