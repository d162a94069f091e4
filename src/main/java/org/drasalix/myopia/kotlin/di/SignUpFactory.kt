/*
 * Builds the sign-up use case for Koin around the user repository resolved from the scope; the
 * definition parameters are unused.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.SignUp

internal object SignUpFactory : Function2<Scope, DefinitionParameters, SignUp> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SignUp {
        return SignUp(scope.get<UserRepository>())
    }
}
