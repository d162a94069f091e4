/*
 * Requests recalibration for a profile through the repository. A failure is forwarded unchanged,
 * and on success the caller gets back the same Profile object, so the result carries no server
 * data.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class PetitionRecalibration(val userRepository: UserRepository) :
    UseCase<Profile, PetitionRecalibration.Params>(), KoinComponent {

    class Params(val profile: Profile)

    override suspend fun run(params: Params): Either<Failure, Profile> {

        val taskEither = userRepository.petitionRecalibration(params.profile.code)
        if (taskEither is Either.Left) {
            return taskEither
        }

        return Either.Right(params.profile)

    }
}
