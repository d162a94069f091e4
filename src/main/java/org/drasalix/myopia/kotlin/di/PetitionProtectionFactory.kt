/*
 * Creates PetitionProtection use cases by resolving a UserRepository from the given Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionProtection

internal object PetitionProtectionFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.user.PetitionProtection> {
  /**
   * Resolution happens at invoke time, so a missing UserRepository definition surfaces only when
   * PetitionProtection is requested.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): PetitionProtection = PetitionProtection(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
