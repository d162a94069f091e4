/*
 * Makes an EditProfile for Koin from the user repository alone. Unlike the create and delete
 * factories, it passes no preferences manager and ignores the definition parameters.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile

object EditProfileFactory : Function2<Scope, DefinitionParameters, EditProfile> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): EditProfile {
        return EditProfile(scope.get<UserRepository>())
    }
}
