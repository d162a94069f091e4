/*
 * Builds a CreateProfile use case from the scope's UserRepository and
 * ServerSharedPreferencesManager; Koin's get throws if either has no definition in the graph.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfile

object CreateProfileFactory : (Scope, DefinitionParameters) -> CreateProfile {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): CreateProfile {
    scope.run {
      return CreateProfile(get<UserRepository>(), get<ServerSharedPreferencesManager>())
    }
  }
}
