/*
 * Creates SetVisualCheck use cases by resolving a UserRepository from the supplied Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.SetVisualCheck

internal object SetVisualCheckFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.profile.SetVisualCheck> {
  /**
   * Definition parameters are ignored, and each call yields a new SetVisualCheck instance.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): SetVisualCheck = SetVisualCheck(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
