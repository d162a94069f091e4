/*
 * Signs a user in with email and password and, on a non-null account, stores it and its parent
 * profile's centers in the server preferences manager, then refreshes the app's current profile.
 * run calls Validator first and reaches the repository only when validation passes. Push
 * subscription errors are only logged and never turn a successful sign-in into a failure.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.util.Log
import com.parse.ParsePush
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SignIn(val userRepository: UserRepository, private val centerRepository: CenterRepository, private val preferencesManagerServer: ServerSharedPreferencesManager) : UseCase<UserAccount, SignIn.Params>() {
    class Params(val email: String, val password: String)

    override suspend fun run(params: Params): Either<Failure, UserAccount> {

        /**
         * Stops before any repository call when validation fails, passing its failure on
         * unchanged.
         */
        Validator.validate(params.email, params.password).apply {
            if (this is Either.Left) return left(this.a)
        }

        return userRepository.signin(params.email, params.password).run {
            when (this) {
                is Either.Left -> this
                is Either.Right -> {
                    // A Right carrying null is reported as Failure.NullResult, not as success.
                    if (this.b != null) {
                        preferencesManagerServer.userDataAccount = this.b!!
                        saveLocalCentersList(this.b!!)
                        // Read after the account is stored; when null, the app profile is left
                        // alone and no push subscription happens.
                        val currentProfile = preferencesManagerServer.currentProfile
                        if (currentProfile != null) {
                            Utils.Log("Calling updateCurrentProfile from SignIn")
                            App.updateCurrentProfile(currentProfile)
                            if(currentProfile.isParentProfile){
                                // Only synchronous exceptions land here; failures of the
                                // background subscription stay in its task, which is not checked.
                                try {
                                    subscribeToPush(this.b!!)
                                }
                                catch (ex: Exception){
                                    ex.message?.let { Log.i("Failed to subscribe to centers push", it) }
                                }
                            }
                        }
                        Either.Right(this.b!!)
                    } else {
                        Either.Left(Failure.NullResult())
                    }
                }
            }
        }
    }

    object Validator {
        fun validate(username: String, password: String): Either<Failure, Unit> {
            // The first matching check wins, and all of them ignore surrounding spaces; e.g.
            // "user@x" with password "abcd" passes the @ check and fails with PasswordWrong, since
            // the trimmed length 4 is below 5.
            return when {
                username.trim().let {
                    !it.contains("@")
                } -> Either.Left(UserNameWrong())
                password.trim().length < 5 -> Either.Left(PasswordWrong())
                username.trim().isEmpty() || password.trim().isEmpty() -> Either.Left(RequireFields())
                else -> Either.Right(Unit)

            }
        }

    }

    /**
     * Only the first parent profile's licenses are used, and the stored list is replaced only when
     * there is at least one license. Failed lookups are skipped, so licenses for centers 3 and 8
     * with a failing lookup for 8 store only center 3.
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
                            this.b.isConnectedWithUser = true
                            centerList.add(this.b)
                        }
                    }
                }

                preferencesManagerServer.centerList = centerList
            }
        }


    }


    /**
     * Subscribes once per license of every account, not only parent ones.
     */
    private fun subscribeToPush(accountResult: UserAccount) {
        for (account in accountResult.accounts) {
            for (license in account.licenses) {
                val pushChannel = "c<" + account.code + "." + license.centerId
                ParsePush.subscribeInBackground(pushChannel).onSuccess { }
            }
        }
        // Logged as soon as the subscriptions are requested, not when they complete.
        Log.i("Subscribed to centers push", "SUCCESS")
    }

    class UserNameWrong : Failure.FeatureFailure()
    class PasswordWrong : Failure.FeatureFailure()

    internal class RequireFields : Failure.FeatureFailure()
}
