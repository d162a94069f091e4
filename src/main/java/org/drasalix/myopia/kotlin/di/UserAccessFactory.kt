/*
 * Builds a UserAccess use case from four scope-resolved dependencies: the user and center
 * repositories, the local user data source and the server preferences manager. Each get names its
 * type explicitly, and the positional order must match the UserAccess constructor.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserLocalDataSource
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess

object UserAccessFactory : (Scope, DefinitionParameters) -> UserAccess {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): UserAccess {
    scope.run {
      return UserAccess(get<UserRepository>(),
          get<CenterRepository>(),
          get<UserLocalDataSource>(),
          get<ServerSharedPreferencesManager>())
    }
  }
}
