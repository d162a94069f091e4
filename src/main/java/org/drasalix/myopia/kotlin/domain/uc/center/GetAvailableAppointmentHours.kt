/*
 * Fetches a center's availability for a purpose between two dates. Both a repository error and an
 * empty result become NoAvailableHoursFailure, so a Right always holds at least one entry.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.CenterServiceAvailability
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetAvailableAppointmentHours(private val centerRepository: CenterRepository) : UseCase<List<CenterServiceAvailability>, GetAvailableAppointmentHours.Params>() {
    suspend override fun run(params: Params): Either<Failure, List<CenterServiceAvailability>> =
            centerRepository.getHoursBetweenTwoDates(params.centerCode, params.purpose, params.initialDate, params.endDate).apply {
                // apply would yield the unchanged repository result. The explicit return inside
                // the inline lambda is what makes run return the mapped value instead.
                return when(this) {
                    is Either.Left -> Either.Left(NoAvailableHoursFailure())
                    is Either.Right -> {
                        if (b.isEmpty()) Either.Left(NoAvailableHoursFailure())
                        else Either.Right(b)
                    }
                }
            }

    class NoAvailableHoursFailure : Failure.FeatureFailure()

    /**
     * The dates are forwarded as raw strings, with no parsing or ordering check here.
     */
    class Params(val centerCode: Int, val purpose: String, val initialDate: String, val endDate: String)

}
