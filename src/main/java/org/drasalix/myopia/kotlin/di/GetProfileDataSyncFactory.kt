/*
 * Creates GetProfileDataSync use cases from a Koin scope, supplying a resolved UserRepository.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileDataSync

internal object GetProfileDataSyncFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileDataSync> {
  /**
   * Every call constructs a fresh GetProfileDataSync; whether the repository instance is shared
   * depends on how it is defined in Koin.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): GetProfileDataSync = GetProfileDataSync(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
