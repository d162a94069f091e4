/*
 * Signs in through a social provider by passing the provider name and token straight to the
 * repository, with no local validation. A Right holding null becomes Failure.NullResult, and
 * repository failures pass through unchanged.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SocialSignInCase(val userRepository: UserRepository) :
    UseCase<UserAccount, SocialSignInCase.Params>(), KoinComponent {


    override suspend fun run(params: Params): Either<Failure, UserAccount> {
        return userRepository.signinSocial(params.social, params.token).run {
            when (this) {
                is Either.Left -> this
                is Either.Right -> {
                    if (this.b != null) {
                        Either.Right(this.b!!)
                    } else {
                        Either.Left(Failure.NullResult())
                    }
                }
            }
        }
    }

    /**
     * Both values reach signinSocial exactly as given.
     */
    class Params(val social: String, val token: String)
}
