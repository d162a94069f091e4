/*
 * Stamps an appointment with the current time and asks the repository to create it. On success it
 * returns the same appointment object. Otherwise it returns an AppointmentNotCreatedFailure that
 * carries the appointment.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class CreateAppointment(private val centerRepository: CenterRepository) : UseCase<Appointment, CreateAppointment.Params>() {
    override suspend fun run(params: CreateAppointment.Params): Either<Failure, Appointment> {
        // This is set before the repository call so the created record carries it. It is
        // wall-clock milliseconds and it mutates the caller's object.
        params.appointment.creationTimestamp = System.currentTimeMillis()

        centerRepository.createAppointment(params.appointment).also {
            // Any repository error is dropped and replaced by AppointmentNotCreatedFailure, so
            // callers cannot tell a failed call from a rejected creation.
            return when (it) {
                is Either.Left -> Either.Left(Failure.AppointmentNotCreatedFailure(params.appointment))
                is Either.Right -> {
                    // An empty or "0" result means the appointment was not created
                    if ((it.b.isNotEmpty()) && it.b != "0") Either.Right(params.appointment)
                    else Either.Left(Failure.AppointmentNotCreatedFailure(params.appointment))
                }
            }
        }
    }



    class Params(val appointment: Appointment)
}
