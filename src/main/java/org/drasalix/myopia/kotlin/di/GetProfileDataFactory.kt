/*
 * Creates GetProfileData use cases, handing each one the UserRepository resolved from the calling
 * Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileData

internal object GetProfileDataFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileData> {
  /**
   * No definition parameters are read, so callers need not pass any.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): GetProfileData = GetProfileData(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
