/*
 * Looks up calibration values for a profile on the device the app runs on, using only the locally
 * stored server preferences without calling the repository.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetCalibration(private val serverSharedPreferencesManager: ServerSharedPreferencesManager,
                     private val userRepository: UserRepository) : UseCase<List<Float>, GetCalibration.Params>() {


    class Params(val profile: Profile)

    override suspend fun run(params: Params): Either<Failure, List<Float>> {
        val userDeviceId = serverSharedPreferencesManager.userDeviceId
        /**
         * The device is found by matching userDeviceId against the devices of the stored current
         * profile, not of params.profile. A missing current profile, device list or match all
         * yield CurrentDeviceFailure.
         */
        val currentDevice = serverSharedPreferencesManager.currentProfile?.devices?.firstOrNull{d-> d.code == userDeviceId}

        return if(currentDevice != null){
            // Calibration is keyed by the requested profile's code together with the device's make
            // and model.
            Either.Right(serverSharedPreferencesManager.getCalibrationFromUserDataAccount(params.profile.code, currentDevice.makeAndModel))
        }else{
            Either.Left(Failure.CurrentDeviceFailure)
        }
    }


}
