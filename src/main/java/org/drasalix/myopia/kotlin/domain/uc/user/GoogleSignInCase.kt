/*
 * Signs a user in with a Google account and caches the result in the server preferences. run
 * obtains an OAuth2 token for the account and sends it to the user repository. On success it
 * stores the account and then the centers licensed to its parent profile, exactly as the Facebook
 * sign-in does. An account missing from a successful result becomes a NullResult failure.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import android.accounts.Account
import android.content.Context

import com.google.android.gms.auth.GoogleAuthUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GoogleSignInCase(
        val userRepository: UserRepository,
        private val centerRepository: CenterRepository,
        private val preferencesManagerServer: ServerSharedPreferencesManager
) : UseCase<UserAccount, GoogleSignInCase.Params>(), KoinComponent {

    override suspend fun run(params: Params): Either<Failure, UserAccount> {
        // The Context is resolved from Koin's root scope, so one must be registered there before
        // run is called.
        val context: Context = getKoin().rootScope.get()
        var token = ""
        // GoogleAuthUtil.getToken blocks on network I/O, so it runs on the IO dispatcher, and the
        // sign-in call below waits until the token has been assigned.
        withContext(Dispatchers.IO) {
            // The account must be non-null here; the scope string asks for the profile and email
            // scopes.
            token = GoogleAuthUtil.getToken(context, params.account!!, "oauth2:profile email")
        }
        return when (val signinSocialResult = userRepository.signinSocial(params.social, token)) {
            is Either.Left -> signinSocialResult
            is Either.Right -> signinSocialResult.b?.let {
                preferencesManagerServer.userDataAccount = it
                saveLocalCentersList(it)
                Either.Right(it)
            } ?: Either.Left(Failure.NullResult())
        }
    }

    private fun saveLocalCentersList(accountResult: UserAccount) {
        // Centers come from the first parent profile's licenses. A missing profile, null licenses
        // or an empty list leave the stored list unchanged, and centers that fail to load are
        // dropped.
        val centerList: List<Int>? =
                accountResult.accounts.firstOrNull { it.isParentProfile }?.licenses?.map { it.centerId }
        val list: MutableList<Center> = arrayListOf<Center>()
        centerList?.let {
            if (it.isNotEmpty()) {
                it.forEach { centerId ->
                    val centerResult = centerRepository.center(centerId)
                    if (centerResult is Either.Right) {
                        centerResult.b.isConnectedWithUser = true // asi se conectan por defecto => true
                        list.add(centerResult.b)
                    } else if (centerResult is Either.Left) {
                        // centers that fail to load are skipped
                    }
                }

                preferencesManagerServer.centerList = list
            }
        }

    }

    class Params(val social: String = "google", val account: Account?)
}
