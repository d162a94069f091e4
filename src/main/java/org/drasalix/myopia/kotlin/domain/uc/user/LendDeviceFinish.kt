/*
 * Ends lending mode on the device. It re-selects the account's first profile with the given device
 * info. Only if that succeeds does it unsubscribe the current profile's push channel and mark the
 * device inactive for that profile.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.util.Log

import com.parse.ParsePush

import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class LendDeviceFinish(
        private val userRepository: UserRepository,
        private val selectProfile: SelectProfile

) : UseCase<Unit, LendDeviceFinish.Params>() {

    override suspend fun run(params: Params): Either<Failure, Unit> {
        // These values are read before selectProfile runs, so the later steps use them as they
        // stood on entry. userDataAccount must be set and must hold at least one account.
        var profileCode = App.sharedPreferencesManager.currentProfileCode
        var userCode = App.sharedPreferencesManager.userDataAccount!!.userCode
        var profile = App.sharedPreferencesManager.userDataAccount!!.accounts[0]
        var deviceId = App.sharedPreferencesManager.userDeviceId
        Utils.Log("calling LendingMode.uploadData() from LendDeviceFinish")
        // Any failure from selectProfile is replaced by LendingDeviceFailure. The success value
        // itself is ignored.
        return when (selectProfile.run(SelectProfile.Params(userCode, profile, params.deviceInfo, false))) {
            is Either.Left -> Either.Left(Failure.LendingDeviceFailure)
            is Either.Right -> {
                // to remove parse subscriptions from unlogged user (profile)
                ParsePush.unsubscribeInBackground("p$profileCode")
                        .onSuccess { Log.i("Subscribe", "SUCCESS") }
                // mark the device as no longer active for this profile
                userRepository.putDeviceIsActive(profileCode, deviceId, false)
                // Success is returned without waiting for the background unsubscribe and without
                // checking the result of putDeviceIsActive.
                return Either.Right(Unit)
            }
        }

    }

    class Params(val deviceInfo: String)
}
