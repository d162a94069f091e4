/*
 * Makes a GetProfilesData for Koin by resolving the user repository from the scope. The definition
 * parameters play no part in the result.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfilesData

object GetProfilesDataFactory : Function2<Scope, DefinitionParameters, GetProfilesData> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): GetProfilesData {
        // A new GetProfilesData is built on every invocation.
        return GetProfilesData(scope.get<UserRepository>())
    }
}
