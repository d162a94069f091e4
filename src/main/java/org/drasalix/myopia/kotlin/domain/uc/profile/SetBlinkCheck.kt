/*
 * Posts a blink measurement stream for a profile through the repository and hands the same params
 * back.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import kotlinx.coroutines.CoroutineScope
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.data.MeasurementStreamExtra
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SetBlinkCheck(private val userRepository: UserRepository) :
    UseCase<SetBlinkCheck.Params, SetBlinkCheck.Params>() {

    class Params(val profileId: Int, val blinkStream: MeasurementStreamExtra)

    override suspend fun run(params: Params): Either<Failure, Params> {
        /**
         * The post's result is not examined, so Right(params) is returned whatever the repository
         * reports.
         */
        userRepository.postBlinkStream(params.profileId, params.blinkStream)
        return Either.Right(params)
    }
}
