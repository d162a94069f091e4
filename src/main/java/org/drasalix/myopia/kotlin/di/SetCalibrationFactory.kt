/*
 * Creates SetCalibration use cases, resolving from the Koin scope the same
 * ServerSharedPreferencesManager and UserRepository pair that GetCalibrationFactory supplies to
 * GetCalibration.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.SetCalibration

internal object SetCalibrationFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.profile.SetCalibration> {
  /**
   * Dependencies are passed positionally, the preferences manager first and then the repository,
   * matching the constructor order.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): SetCalibration = SetCalibration(
    scope.get<org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager>(),
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
