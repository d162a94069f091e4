/*
 * Builds an ObtainAppointments use case for Koin, as a function object that can stand wherever a
 * definition lambda is expected.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainAppointments

object ObtainAppointmentsDefinition : (Scope, DefinitionParameters) -> ObtainAppointments {
  override fun invoke(scope: Scope, parameters: DefinitionParameters) = scope.run {
    // Resolved from the scope passed in, so Koin throws here if no CenterRepository is defined.
    val centerPreferencesRepository = get<CenterRepository>()
    ObtainAppointments(centerPreferencesRepository)
}
}
