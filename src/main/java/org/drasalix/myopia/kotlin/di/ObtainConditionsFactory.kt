/*
 * Builds an ObtainConditions use case for Koin from the UserRepository resolved in the given
 * scope; the definition parameters are unused.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions

object ObtainConditionsFactory : (Scope, DefinitionParameters) -> ObtainConditions {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): ObtainConditions {
    scope.run {
      return ObtainConditions(get<UserRepository>())
    }
  }
}
