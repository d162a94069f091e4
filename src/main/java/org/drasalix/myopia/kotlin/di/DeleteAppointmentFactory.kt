/*
 * Builds a DeleteAppointment use case for Koin, as a function object that can stand wherever a
 * definition lambda is expected.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.DeleteAppointment

object DeleteAppointmentDefinition : (Scope, DefinitionParameters) -> DeleteAppointment {
  /**
   * Each call builds a new instance around the CenterRepository that the scope resolves.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters) = scope.run {
    val centerRepository = get<CenterRepository>()
    DeleteAppointment(centerRepository)
}
}
