/*
 * Signs a user in with a Facebook access token and caches the result locally. run sends the token
 * to the user repository and stores the returned account in the server preferences. It then loads
 * each center licensed to the account's parent profile and stores those centers as the local
 * center list. A failed sign-in is returned unchanged, and a success that carries no account
 * becomes a NullResult failure.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import com.facebook.AccessToken

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class FacebookSignInCase(
    val userRepository: UserRepository,
    private val centerRepository: CenterRepository,
    val preferencesManagerServer: ServerSharedPreferencesManager
) :
    UseCase<UserAccount, FacebookSignInCase.Params>(), KoinComponent {

    override suspend fun run(params: Params): Either<Failure, UserAccount> {
        // Only the raw token string from the AccessToken is sent, tagged with the provider name,
        // which defaults to "facebook".
        return when (val result = userRepository.signinSocial(params.social, params.token.token)) {
            is Either.Left -> result
            is Either.Right -> result.b?.let {
                preferencesManagerServer.userDataAccount = it
                saveLocalCentersList(it)
                Either.Right(it)
            } ?: Either.Left(Failure.NullResult())
        }
    }

    private fun saveLocalCentersList(accountResult: UserAccount) {
        // Only the first profile with isParentProfile set counts; if there is no such profile, or
        // its licenses are null, the stored center list is left untouched.
        val centerList: List<Int>? =
            accountResult.accounts.firstOrNull { it.isParentProfile }?.licenses?.map { it.centerId }
        val list: MutableList<Center> = arrayListOf<Center>()
        centerList?.let {
            // An empty license list also leaves the stored list alone, but if every center fails
            // to load, an empty list is stored.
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

    class Params(val token: AccessToken, val social: String = "facebook")
}
