/*
 * Creates PetitionRecalibration use cases, passing in the UserRepository resolved from the calling
 * Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionRecalibration

internal object PetitionRecalibrationFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.user.PetitionRecalibration> {
  /**
   * DefinitionParameters is part of the function signature, but its values are never read here.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): PetitionRecalibration = PetitionRecalibration(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
