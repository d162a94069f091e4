/*
 * Makes a profile the active one on this phone. It looks for the phone among the profile's
 * registered devices by make and model, registers it on the server when it is absent, and, unless
 * lending to a disconnected child, marks that device active. Every successful path ends in
 * updateSharedAndPush, which stores the device and profile codes locally and moves the profile
 * push subscription. The first repository failure is returned and stops the remaining steps.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.util.Log
import com.parse.ParsePush
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SelectProfile(private val userRepository: UserRepository) :
    UseCase<SelectProfile.ReturnParams, SelectProfile.Params>() {

    class Params(
        val accountCode: Int,
        val profile: Profile,
        val deviceInfo: String,
        val lendingToDisconnectedChild: Boolean
    )

    class ReturnParams(val id: Int, val deviceId: Int)

    override suspend fun run(params: Params): Either<Failure, ReturnParams> {

        val taskEither: Either<Failure, ReturnParams>
        /**
         * toDevice(0) is used only to read the local make and model; the id passed does not affect
         * the comparison.
         */
        val makeAndModelLocalPhone = App.currentDeviceCharacteristics
            .toDevice(0).makeAndModel
        /**
         * The first device with an equal make and model is taken, so two registered phones of the
         * same model cannot be told apart here.
         */
        val deviceFound = params.profile.devices.filter { device ->
            device.makeAndModel == makeAndModelLocalPhone
        }.firstOrNull()

        if (deviceFound == null) {
            // This phone is not yet registered for the profile
            var deviceId: Int
            // On success the Right value is the new device id assigned by the server.
            val postDeviceCharacteristicsEither = userRepository.postDeviceCharacteristics(
                params.accountCode,
                params.profile.code,
                params.deviceInfo)

            if (postDeviceCharacteristicsEither is Either.Left) {
                taskEither = postDeviceCharacteristicsEither
            } else {
                deviceId = (postDeviceCharacteristicsEither as Either.Right).b
                // The new device is stored locally with the profile's calibration data before
                // activation, so it stays recorded even if the activation call below fails.
                App.sharedPreferencesManager.putCalibrationOnUserDataAccountWithNewDevice(
                    params.profile.code, App.currentDeviceCharacteristics
                        .toDevice(deviceId)
                )
                // Lending to a disconnected child skips the activation call and goes straight to
                // the local update.
                if (params.lendingToDisconnectedChild) {
                    taskEither = updateSharedAndPush(params, deviceId)
                } else {
                    val putDeviceIsActiveEither =
                        userRepository.putDeviceIsActive(params.profile.code, deviceId, true)
                    if (putDeviceIsActiveEither is Either.Left) {
                        taskEither = putDeviceIsActiveEither
                    } else {
                        taskEither = updateSharedAndPush(params, deviceId)
                    }

                }
            }
        } else {
            val deviceId = deviceFound.code
            if (params.lendingToDisconnectedChild) {
                taskEither =  updateSharedAndPush(params, deviceId)
            } else {
                val putDeviceIsActiveEither =
                    userRepository.putDeviceIsActive(params.profile.code, deviceId, true)
                if (putDeviceIsActiveEither is Either.Left) {
                   taskEither = putDeviceIsActiveEither
                } else {
                   taskEither =  updateSharedAndPush(params, deviceId)
                }
            }
        }

        return taskEither

    }

    private fun updateSharedAndPush(params: Params,
                                    deviceId: Int): Either.Right<ReturnParams> {
        // The old profile code must be read before it is overwritten below, because it names the
        // channel to leave. For example, switching from profile 7 to 12 unsubscribes from "p7" and
        // subscribes to "p12".
        val currentProfileCode = App.sharedPreferencesManager.currentProfileCode

        val profileCode = params.profile.code
        App.sharedPreferencesManager.currentDeviceId = deviceId
        Utils.Log("Calling updateCurrentProfile from SelectProfile")

        App.sharedPreferencesManager.currentProfileCode = params.profile.code
        // Move the push subscription from the previous profile channel to the new one
        ParsePush.unsubscribeInBackground("p$currentProfileCode")
            .onSuccess { Log.i("Subscribe", "SUCCESS") }
        ParsePush.subscribeInBackground("p$profileCode")
            .onSuccess { Log.i("Subscribe", "SUCCESS") }
        // The return type is Right only, so this step cannot fail from the caller's view; the push
        // calls log only on success and do not affect the returned value.
        return Either.Right(ReturnParams(profileCode, deviceId))
    }
}
