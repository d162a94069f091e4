/*
 * Sends an edited appointment to the repository. On success it returns the same appointment object
 * the caller passed, not anything the repository produced.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class PutAppointmentEdit(private val centerRepository: CenterRepository) : UseCase<Appointment, PutAppointmentEdit.Params>() {

    suspend override fun run(params: Params): Either<Failure, Appointment> =
            centerRepository.putAppointmentEdit(params.appointment).run {
                return when(this) {
                    is Either.Left -> {
                        // Any repository failure is replaced by AppointmentNotEditedFailure
                        // carrying the appointment, so the caller keeps access to the edited data.
                        Either.Left(Failure.AppointmentNotEditedFailure(params.appointment))
                    }
                    else -> {
                        Either.Right(params.appointment)
                    }
                }
            }

    class Params(val appointment: Appointment)
}
