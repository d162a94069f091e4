/*
 * Restores the signed-in user's account from the repository session, storing it in the local user
 * data source and its parent profile's centers in the server preferences manager. It then requests
 * push subscriptions, switches the app profile when the stored current profile differs from the
 * app's, and returns the account. A null session result becomes Failure.NullResult, while push
 * errors are only logged.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.util.Log
import com.parse.ParsePush
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserLocalDataSource
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class UserAccess(
    private val userRepository: UserRepository,
    private val centerRepository: CenterRepository,
    private val userDataSource: UserLocalDataSource,
    private val mSharedPreferencesManager: ServerSharedPreferencesManager
) : UseCase<UserAccount, UserAccess.Params>() {
    data class Params(val forceReload: Boolean = false)

    override suspend fun run(params: Params): Either<Failure, UserAccount> {
        return userRepository.session().run {
            when (this) {
                is Either.Left -> this
                is Either.Right -> {
                    if (this.b != null) {
                        val userDataAccess = this.b!!
                        // Written before currentProfile is read below, so that read follows this
                        // update.
                        userDataSource.userDataAccount = userDataAccess
                        saveLocalCentersList(userDataAccess)

                        try {
                            // Runs for every license regardless of profile type; synchronous
                            // exceptions are logged and otherwise ignored.
                            subscribeToPush(userDataAccess)
                        }
                        catch (ex: Exception){
                            ex.message?.let { Log.i("Failed to subscribe to centers push", it) }
                        }

                        val profile:Profile? = userDataSource.currentProfile

                        if (profile != null) {
                            // Compared by code, so the app profile is replaced only when a
                            // different profile is current.
                            if (profile.code != App.currentProfile.code) {
                                Utils.Log("Calling updateCurrentProfile from UserAccess")
                                App.updateCurrentProfile(profile as Profile)
                            }

                            if (profile.isParentProfile) {
                                try {
                                    subscribeToPush(userDataAccess)
                                }
                                catch (ex: Exception){
                                    ex.message?.let { Log.i("Failed to subscribe to centers push", it) }
                                }
                            }
                        }

                        Either.Right(userDataAccess)
                    } else {
                        Either.Left(Failure.NullResult())
                    }
                }
            }
        }
    }

    /**
     * Builds the center list from the first parent profile's licenses, skipping centers whose
     * lookup returns Left. The stored list is overwritten only when there is at least one license;
     * otherwise the earlier list stays.
     */
    private fun saveLocalCentersList(accountResult: UserAccount) {
        // we can assume we just have one parent too
        val profile =
            accountResult.accounts.firstOrNull { it.isParentProfile }
        val ids: List<Int>? = profile?.licenses?.map { it.centerId }

        val centerList = ArrayList<Center>()
        ids?.let {
            if (it.isNotEmpty()) {

                for (id in it) {
                    centerRepository.center(id.toInt()).apply {

                        if (this is Either.Right) {
                            // Marks each found center as linked to this user before it is stored.
                            this.b.isConnectedWithUser = true
                            centerList.add(this.b)
                        }
                    }
                }

                mSharedPreferencesManager.centerList = centerList
            }
        }
    }

    private fun subscribeToPush(accountResult: UserAccount) {
        for (account in accountResult.accounts) {
            for (license in account.licenses) {
                // The channel name joins a fixed prefix, the account code and the center id with a
                // dot, one channel per license.
                val pushChannel = "c<" + account.code + "." + license.centerId
                ParsePush.subscribeInBackground(pushChannel).onSuccess { }
            }
        }
        // Logged once the requests are queued, not after they finish.
        Log.i("Subscribed to centers push", "SUCCESS")
    }
}
