/*
 * Asks the server to log a profile out and, on success, hands back the same Profile it was given.
 * A repository failure is passed through unchanged, and the repository's success value is
 * discarded.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class PetitionLogout(val userRepository: UserRepository) :
    UseCase<Profile, PetitionLogout.Params>(), KoinComponent {

    class Params(val profile: Profile)
    override suspend fun run(params: Params): Either<Failure, Profile> {

        val taskEither = userRepository.petitionLogout(params.profile.code)
        if (taskEither is Either.Left) {
            return taskEither
        }

        return Either.Right(params.profile)

    }

}
