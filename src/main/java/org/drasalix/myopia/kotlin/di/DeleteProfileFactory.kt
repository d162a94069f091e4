/*
 * Makes a DeleteProfile for Koin. It pairs the scope's user repository with the server preferences
 * manager and leaves the definition parameters unused.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.DeleteProfile

object DeleteProfileFactory : Function2<Scope, DefinitionParameters, DeleteProfile> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): DeleteProfile {
        // Resolution fails with an exception when either dependency has no definition in this
        // scope.
        return DeleteProfile(scope.get<UserRepository>(), scope.get<ServerSharedPreferencesManager>())
    }
}
