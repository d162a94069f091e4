/*
 * Closed set of error kinds, passed in Either.Left and to BaseViewModel.handleFailure. The objects
 * carry no data, while the classes carry an HTTP code, the thrown error, a nested failure or the
 * affected appointment.
 */
package org.drasalix.myopia.kotlin.core

import org.drasalix.myopia.kotlin.domain.models.Appointment

sealed class Failure {

    object NetworkConnection: Failure()

    object ImageExtensionType: Failure()

    object LendingDeviceFailure: Failure()

    object UploadAvatarFailure: Failure()

    object CreateProfileFailure: Failure()

    object CurrentDeviceFailure: Failure()

    class CreatedProfileFailure(val fail: Failure): Failure()

    object EditProfileFailure: Failure()

    class ServerErrorCode(val code: Int): Failure()

    class ServerException(val throwable: Throwable): Failure()

    class AppointmentNotCreatedFailure(val appointment: Appointment): Failure()

    class AppointmentNotEditedFailure(val appointment: Appointment): Failure()

    class AppointmentNotDeletedFailure(val appointment: Appointment): Failure()

    /** * Extend this class for feature specific failures.*/
    abstract class FeatureFailure: Failure()

    /**
     * NullResult is a class, not an object, so each instance is distinct. Match it with `is`
     * rather than by equality.
     */
    class NullResult: FeatureFailure()


}
