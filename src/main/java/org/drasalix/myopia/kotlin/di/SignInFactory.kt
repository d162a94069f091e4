/*
 * Builds a SignIn use case for Koin from three dependencies resolved out of the calling scope, as
 * a function object usable wherever a definition lambda is expected.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn

object SignInDefinition : (Scope, DefinitionParameters) -> SignIn {
  /**
   * scope.run makes the scope the receiver, so each get call resolves from it, and Koin throws if
   * a type has no definition.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters) = scope.run {
    val userRepository = get<UserRepository>()
    val centerPreferencesRepository = get<CenterRepository>()
    val sharedPreferencesManager = get<ServerSharedPreferencesManager>()
    // Arguments are positional, so their order must follow the constructor.
    SignIn(userRepository, centerPreferencesRepository, sharedPreferencesManager)
}
}
