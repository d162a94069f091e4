/*
 * Builds a PutAppointmentReview use case for Koin, as a function object that can stand wherever a
 * definition lambda is expected.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentReview

object PutAppointmentReviewDefinition : (Scope, DefinitionParameters) -> PutAppointmentReview {
  override fun invoke(scope: Scope, parameters: DefinitionParameters) = scope.run {
    // Each call builds a new instance around the CenterRepository that the scope resolves.
    val centerRepository = get<CenterRepository>()
    PutAppointmentReview(centerRepository)
}
}
