/*
 * Loads all appointments for a profile code. A repository failure is replaced by
 * ObtainAppointmentsFailure, while a list is returned as it is, even when empty.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class ObtainAppointments(private val centerRepository: CenterRepository) : UseCase<List<Appointment>, ObtainAppointments.Params>() {
    override suspend fun run(params: Params): Either<Failure, List<Appointment>> =
            centerRepository.getAppointmentsForProfile(params.profileCode).apply {
                // The return inside apply exits run with the mapped value rather than the original
                // Either.
                return when (this) {
                    is Either.Left -> Either.Left(ObtainAppointmentsFailure())
                    is Either.Right -> Either.Right(this.b)
                }
            }

    class ObtainAppointmentsFailure : Failure.FeatureFailure()

    class Params(val profileCode: Int)
}
