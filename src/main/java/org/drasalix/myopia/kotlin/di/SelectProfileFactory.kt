/*
 * Makes a SelectProfile for Koin from the user repository resolved in the scope. The definition
 * parameters go unread.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile

object SelectProfileFactory : Function2<Scope, DefinitionParameters, SelectProfile> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): SelectProfile {
        // The call throws if the scope has no UserRepository definition.
        return SelectProfile(scope.get<UserRepository>())
    }
}
