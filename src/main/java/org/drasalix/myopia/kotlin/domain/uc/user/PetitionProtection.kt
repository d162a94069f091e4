/*
 * Sends a request to enable or disable protection for a profile. On success it returns the
 * requested state rather than anything the server sent back, and a repository failure is returned
 * as is.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class PetitionProtection(val userRepository: UserRepository) :
    UseCase<Boolean, PetitionProtection.Params>(), KoinComponent {

    class Params(val profileId: Int, val requestWasToEnableProtection: Boolean)

    override suspend fun run(params: Params): Either<Failure, Boolean> {

        val taskEither = userRepository.petitionProtection(params.profileId, params.requestWasToEnableProtection)
        if (taskEither is Either.Left) {
            return taskEither
        }


        return Either.Right(params.requestWasToEnableProtection)

    }
}
