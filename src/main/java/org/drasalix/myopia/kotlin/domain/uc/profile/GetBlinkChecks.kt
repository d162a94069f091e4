/*
 * Fetches a profile's blink-check measurements from UserRepository, filling in defaults for
 * missing parameters, and passes the outcome through unchanged.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.data.MeasurementStreamExtra
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetBlinkChecks(private val userRepository: UserRepository) : UseCase<List<MeasurementStreamExtra>, GetBlinkChecks.Params>() {

    class Params(val profileId: Int, val type: String?, val numberOfChecks: Int?)

    override suspend fun run(params: Params): Either<Failure, List<MeasurementStreamExtra>> {
        /**
         * A null type becomes "clinical" and a null count becomes 10, so Params(5, null, null)
         * asks for 10 clinical checks of profile 5.
         */
        return when(val eitherSuccess = userRepository.getBlinkChecks(params.profileId, params.type?:"clinical", params.numberOfChecks?:10)){
            is Either.Left -> Either.Left(eitherSuccess.a)
            is Either.Right -> Either.Right(eitherSuccess.b)
        }
    }
}
