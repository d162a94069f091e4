/*
 * Makes a SocialSignInCase for Koin by resolving the user repository from the scope. Any
 * definition parameters the caller supplies are dropped.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase

object SocialSignInCaseFactory : Function2<Scope, DefinitionParameters, SocialSignInCase> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): SocialSignInCase {
        // A new SocialSignInCase is returned on each invocation.
        return SocialSignInCase(scope.get<UserRepository>())
    }
}
