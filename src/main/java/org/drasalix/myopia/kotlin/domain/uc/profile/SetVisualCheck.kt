/*
 * Posts one refraction for a profile through the repository and, on success, hands back the very
 * params object it was given.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import kotlinx.coroutines.CoroutineScope
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Refraction
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SetVisualCheck(private val userRepository: UserRepository) :
    UseCase<SetVisualCheck.Params, SetVisualCheck.Params>() {

    class Params(val profileId: Int, val refraction: Refraction)

    override suspend fun run(params: Params): Either<Failure, Params> {
        /**
         * A failed post is returned as is; a saved one returns Right with the same params.
         */
        return userRepository.postRefraction(params.profileId, params.refraction)
            .either({ Either.Left(it) }, { Either.Right(params) })
    }
}
