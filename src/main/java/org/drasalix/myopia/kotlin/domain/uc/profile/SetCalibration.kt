/*
 * Stores head and ipd calibration for the device the app runs on, both in the server preferences
 * manager and on the server. A known device, matched by make and model in the profile's device
 * list, is updated in place. An unknown one is first registered with the server and then
 * calibrated. Repository failures come back as Left, otherwise Right(Unit).
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SetCalibration(private val serverSharedPreferencesManager: ServerSharedPreferencesManager, private val userRepository: UserRepository) :
    UseCase<Unit, SetCalibration.Params>() {

    class Params(val profile: Profile, val head: Float, val ipd: Float)

    override suspend fun run(params: Params): Either<Failure, Unit> {
        val currentDevice = App.currentDeviceCharacteristics
        val current = params.profile.devices.find { device -> device.makeAndModel == currentDevice.makeAndModel }
        if (current != null) {
            // The local write comes before the PUT and stays even when the PUT fails.
            serverSharedPreferencesManager.setCalibrationOnUserDataAccount(params.profile.code, current.code, params.head, params.ipd)
            val putResponse = userRepository.putDeviceCalibration(params.profile.code, current.code, params.head, params.ipd)
            if (putResponse is Either.Left) return Either.Left(putResponse.a)
        } else {
            // Registers the device under the current user account; the Right value is used below
            // as the new device's code.
            val currentDeviceResponse = userRepository.postDeviceCharacteristics(accountId = App.currentUserAccount.code, profileCode = params.profile.code, deviceInfo = currentDevice.simpleJSON)
            if (currentDeviceResponse is Either.Right ) {
                // Builds the Device from the current characteristics and the code the server
                // returned, then adds the calibration and marks it inactive before saving it
                // locally.
                val newCurrent = currentDevice.toDevice(currentDeviceResponse.b)
                newCurrent.head = params.head
                newCurrent.ipd = params.ipd
                newCurrent.active = false
                serverSharedPreferencesManager.putCalibrationOnUserDataAccountWithNewDevice(params.profile.code, newCurrent)
                val putNewResponse = userRepository.putDeviceCalibration(params.profile.code, currentDeviceResponse.b, params.head, params.ipd, 0)
                if (putNewResponse is Either.Left) return Either.Left(putNewResponse.a)
            } else {
                // The failure is logged and returned to the caller.
                Log.e("SetCalibration", "postDeviceCharacteristics error")
                if (currentDeviceResponse is Either.Left) return Either.Left(currentDeviceResponse.a)
            }
        }
        return Either.Right(Unit)
    }
}
