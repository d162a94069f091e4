/*
 * Creates GetVisualChecks use cases by resolving a UserRepository from the supplied Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.GetVisualChecks

internal object GetVisualChecksFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.profile.GetVisualChecks> {
  /**
   * A failed UserRepository lookup propagates out of invoke, so the repository must be defined in
   * or visible from this scope.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): GetVisualChecks = GetVisualChecks(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
