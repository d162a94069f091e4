/*
 * Builds a Logout use case for Koin from two dependencies resolved out of the calling scope,
 * usable wherever a definition lambda is expected.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.Logout

object LogoutDefinition : (Scope, DefinitionParameters) -> Logout {
  /**
   * Each get resolves from the scope given as receiver, and Koin throws if a type has no
   * definition.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters) = scope.run {
    val sharedPreferencesManager = get<ServerSharedPreferencesManager>()
    val userRepository = get<UserRepository>()
    // The preferences manager comes first here, the reverse of the order used by the sign-in
    // definitions.
    Logout(sharedPreferencesManager, userRepository)
}
}
