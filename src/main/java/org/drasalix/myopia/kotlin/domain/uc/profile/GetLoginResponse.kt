/*
 * Loads the login result for a state value from CoreRepository. A result equal to the empty
 * ApprenderLogin becomes a NullResult failure. Any other result is first saved as a UserAccount in
 * the shared preferences and then returned. Repository failures pass through untouched.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import javax.inject.Inject

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.ApprenderLogin
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.CoreRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetLoginResponse @Inject constructor(
    private val coreRepository: CoreRepository,
    private val preferencesManagerServer: ServerSharedPreferencesManager
) : UseCase<ApprenderLogin, GetLoginResponse.Params>() {

    override suspend fun run(params: Params): Either<Failure, ApprenderLogin> =
        when (val response = coreRepository.getLoginResponse(params.state)) {
            is Either.Right -> when (response.b) {
                // Compared with == against ApprenderLogin.empty(), so a success carrying only the
                // empty value is reported as a failure and nothing gets stored.
                ApprenderLogin.empty() -> Either.Left(Failure.NullResult())
                else -> {
                    response.apply {
                        // The account is written before the Right is returned, so it is already
                        // saved when a caller sees success. user_id fills both id fields, and the
                        // remaining text fields stay empty.
                        preferencesManagerServer.userDataAccount = (
                            UserAccount(
                                b.user_id.toInt(), b.user_id.toInt(),
                                String.empty(), String.empty(), String.empty(),
                                String.empty(), b.user_code, listOf()
                            )
                        )
                    }

                    Either.Right(response.b)
                }
            }
            is Either.Left -> response
        }


    class Params(val state: String)
}
