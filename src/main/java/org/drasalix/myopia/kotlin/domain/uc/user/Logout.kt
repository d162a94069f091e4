/*
 * Logs the user out of this device: it marks the device inactive for the current profile on the
 * server, drops the push channels tied to the account and the profile, and clears the stored
 * session values. It always returns Right(Unit), because the repository result is not inspected.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.util.Log
import com.parse.ParsePush
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class Logout(private val serverSharedPreferencesManager: ServerSharedPreferencesManager,
             private val userRepository: UserRepository): UseCase<Unit, Logout.Params>() {

    class Params(val deviceCode: Int)

    override suspend fun run(params: Params): Either<Failure, Unit> {

        /**
         * Both codes are read before the resets below set them to 0 and null, since the push
         * channel names are built from them.
         */
        val profileCode = serverSharedPreferencesManager.currentProfileCode
        val userDataAccount = serverSharedPreferencesManager.userDataAccount
        val userAccountId = userDataAccount?.code

        userRepository.putDeviceIsActive(profileCode, params.deviceCode,false)

        /**
         * Channel names match the ones SelectProfile subscribes to: account 5 gives "u5" and
         * profile 12 gives "p12".
         */
        ParsePush.unsubscribeInBackground("u$userAccountId")
                .onSuccess { Log.i("Unsubscribe", "SUCCESS") }
        ParsePush.unsubscribeInBackground("p$profileCode")
                .onSuccess { Log.i("Unsubscribe", "SUCCESS") }
        serverSharedPreferencesManager.deleteCenterList()
        serverSharedPreferencesManager.userDataAccount = null
        serverSharedPreferencesManager.currentProfileCode = 0
        serverSharedPreferencesManager.currentDeviceId = 0
        serverSharedPreferencesManager.applicationType = ApplicationType.NOT_DEFINED
        serverSharedPreferencesManager.dynamicLinkCenterCode = 0
        serverSharedPreferencesManager.saveLocallyAcceptedTerms(0)


        return Either.Right(Unit)
    }

}
