/*
 * Switches the device from a lent child profile back to the first account profile, keeping the
 * notification and stored lending state in step. It first broadcasts a request to save the child's
 * data, then asks SelectProfile to switch profiles. Only if that switch succeeds does it
 * unsubscribe the child's push channel and clear the stored lending state.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.content.Intent
import android.util.Log
import com.parse.Parse
import com.parse.ParsePush
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class LendDeviceEnded(
    private val userRepository: UserRepository,
    private val selectProfile: SelectProfile
) : UseCase<Unit, LendDeviceEnded.Params>() {

    override suspend fun run(params: Params): Either<Failure, Unit> {
        // These values are read before the profile switch; currentProfileId is taken to be the
        // child profile that is ending its session.
        val currentProfileId = App.sharedPreferencesManager.currentProfileCode
        val userCode = App.sharedPreferencesManager.userDataAccount?.userCode!!
        val parentProfile = App.sharedPreferencesManager.userDataAccount?.accounts!![0]
        val deviceId = App.sharedPreferencesManager.userDeviceId

        sendSaveDataBroadcast(currentProfileId)
        val result = selectProfile.run(SelectProfile.Params(userCode, parentProfile, params.deviceInfo, false))
        return when (result) {
            is Either.Left -> Either.Left(Failure.LendingDeviceFailure)
            is Either.Right -> {
                // Runs in the background and is not awaited, so the result is returned before the
                // unsubscribe finishes.
                ParsePush.unsubscribeInBackground("p$currentProfileId").onSuccess {
                    Log.i("Subscribe", "SUCCESS")
                }
                // If one of the child's devices was already active before lending, the child keeps
                // that status; otherwise this device is marked inactive for the child.
                if (!App.sharedPreferencesManager.wasChildConnected) {
                    userRepository.putDeviceIsActive(currentProfileId, deviceId, false)
                }
                App.sharedPreferencesManager.wasChildConnected = false
                // Zero stands for "no lending session in progress".
                App.sharedPreferencesManager.lendingFinishTimestampMillis = 0
                Parse.getApplicationContext().sendBroadcast(Intent("change_to_not_lending_notification"))
                Either.Right(Unit)
            }
        }
    }

    private fun sendSaveDataBroadcast(childProfileId: Int) {
        Parse.getApplicationContext().sendBroadcast(
            Intent("save_user_data").putExtra(
                "arg_lending_child_profile",
                childProfileId
            )
        )
    }

    class Params(val deviceInfo: String)
}
