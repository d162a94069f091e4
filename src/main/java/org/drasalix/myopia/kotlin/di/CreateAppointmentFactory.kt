/*
 * Creates CreateAppointment use cases from a Koin scope, supplying the CenterRepository it
 * resolves there.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.center.CreateAppointment

internal object CreateAppointmentFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.center.CreateAppointment> {
  /**
   * The parameters are never read; each call builds a new instance, and the lookup fails when no
   * CenterRepository definition is reachable.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): CreateAppointment = CreateAppointment(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.CenterRepository>()
  )
}
