/*
 * Creates PetitionLogout use cases from a Koin scope, supplying the resolved UserRepository.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionLogout

internal object PetitionLogoutFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.user.PetitionLogout> {
  /**
   * Each invocation returns a new PetitionLogout and reads no definition parameters.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): PetitionLogout = PetitionLogout(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
