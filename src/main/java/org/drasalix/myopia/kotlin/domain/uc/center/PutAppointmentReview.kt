/*
 * Submits a comment and rating for an appointment code and returns the rating on success. Any
 * repository failure becomes AppointmentNotReviewed, and the original failure is lost.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class PutAppointmentReview(private val centerRepository: CenterRepository) : UseCase<Int, PutAppointmentReview.Params>() {

    suspend override fun run(params: Params): Either<Failure, Int> =
            centerRepository.putAppointmentReview(params.appointmentCode, params.reviewComment, params.rating).run {
                return when (this) {
                    is Either.Left -> {
                        Either.Left(AppointmentNotReviewed())
                    }
                    else -> {
                        // The repository's success value is dropped and the submitted rating is
                        // echoed back as the result.
                        Either.Right(params.rating)
                    }
                }
            }

    class AppointmentNotReviewed : Failure.FeatureFailure()

    /**
     * The rating is forwarded unchecked, and no range is enforced here.
     */
    class Params(val appointmentCode: Int, val reviewComment: String, val rating: Int)
}
