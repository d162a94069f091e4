/*
 * Builds an AssignSupervisor use case for Koin by resolving UserRepository from the scope; the
 * definition parameters passed in are not used.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.AssignSupervisor

object AssignSupervisorFactory : (Scope, DefinitionParameters) -> AssignSupervisor {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): AssignSupervisor {
    scope.run {
      return AssignSupervisor(get<UserRepository>())
    }
  }
}
