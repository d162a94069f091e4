/*
 * Makes an UploadAvatar for Koin from the scope's user repository and ignores the definition
 * parameters.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.UploadAvatar

object UploadAvatarFactory : Function2<Scope, DefinitionParameters, UploadAvatar> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): UploadAvatar {
        // Resolution fails with an exception when UserRepository has no definition.
        return UploadAvatar(scope.get<UserRepository>())
    }
}
