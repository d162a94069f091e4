/*
 * Creates GetCalibration use cases, resolving a ServerSharedPreferencesManager and a
 * UserRepository from the given Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.GetCalibration

internal object GetCalibrationFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.profile.GetCalibration> {
  /**
   * Both dependencies are looked up on every call and passed in the order the constructor takes
   * them; DefinitionParameters goes unused.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): GetCalibration = GetCalibration(
    scope.get<org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager>(),
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
