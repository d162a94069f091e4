/*
 * Makes a CreateProfileV2 for Koin from the user repository and server preferences manager in the
 * scope. Caller-supplied definition parameters are not read.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfileV2

object CreateProfileV2Factory : Function2<Scope, DefinitionParameters, CreateProfileV2> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): CreateProfileV2 {
        // Every invoke calls the constructor, so it returns a new instance each time. Any sharing
        // comes from how the definition is registered.
        return CreateProfileV2(scope.get<UserRepository>(), scope.get<ServerSharedPreferencesManager>())
    }
}
