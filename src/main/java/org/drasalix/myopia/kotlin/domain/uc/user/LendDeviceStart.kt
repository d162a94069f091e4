/*
 * Starts lending this device to a child profile by handing profile and device selection to
 * SelectProfile, then reports the child's code and the requested time limit. When the child has no
 * connected device of its own, the call goes down SelectProfile's lending-to-disconnected-child
 * path, which skips marking the device active on the server.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class LendDeviceStart(private val selectProfile: SelectProfile) :
    UseCase<LendDeviceStart.ReturnParams, LendDeviceStart.Params>() {

    class Params(val childProfile: Profile,
                 val timeLimitMinutes: Int,
                 val deviceInfo: String)

    class ReturnParams(val profileCode: Int,
                       val lendingDurationMinutes: Int)


    override suspend fun run(params: Params): Either<Failure, ReturnParams> {
      Utils.Log("calling LendingMode.uploadData() from LendDeviceStart")
        var calibrationRequired = false
        if (!params.childProfile.hasOwnDeviceConnected()) {
            calibrationRequired = true
        }
        // A child without its own connected device is treated as lending to a disconnected child
        val taskEither = selectProfile.run(SelectProfile.Params(
            App.currentUserAccount.userCode,
            params.childProfile,
            params.deviceInfo, calibrationRequired))

        /**
         * Any SelectProfile failure, whether from device registration or activation, is replaced
         * by LendingDeviceFailure, so callers never see the underlying cause.
         */
        if (taskEither is Either.Left) {
            Utils.Log("Select profile failure")
            return Either.Left(Failure.LendingDeviceFailure)
        }
        calibrationRequired = taskEither is Either.Right
        /**
         * The time limit is returned exactly as passed in; only the profile code comes from the
         * child profile.
         */
        return Either.Right(ReturnParams(
            params.childProfile.code,
            params.timeLimitMinutes))

    }



}
