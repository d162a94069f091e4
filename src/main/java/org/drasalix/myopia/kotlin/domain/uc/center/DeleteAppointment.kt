/*
 * Deletes an appointment by its code through the repository and returns the appointment passed in
 * on success.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class DeleteAppointment(private val centerRepository: CenterRepository) : UseCase<Appointment, DeleteAppointment.Params>() {
    suspend override fun run(params: Params): Either<Failure, Appointment> =
            centerRepository.deleteAppointment(params.appointment.code).run {
                return when(this) {
                    is Either.Left -> {
                        // A repository failure becomes AppointmentNotEditedFailure carrying the
                        // appointment. PutAppointmentEdit returns the same type, so a failed
                        // delete and a failed edit look alike to callers.
                        Either.Left(Failure.AppointmentNotEditedFailure(params.appointment))
                    }
                    else -> {
                        // The repository's success value is ignored and the caller's own
                        // appointment object is handed back.
                        Either.Right(params.appointment)
                    }
                }

            }



    class Params(val appointment: Appointment)
}
