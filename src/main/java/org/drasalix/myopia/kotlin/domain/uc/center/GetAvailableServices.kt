/*
 * Loads the service names a center offers. A repository error or an empty list becomes
 * AvailableServicesFailure, and the original failure is discarded.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetAvailableServices(private val centerRepository: CenterRepository) : UseCase<List<String>, GetAvailableServices.Params>() {
    suspend override fun run(params: Params): Either<Failure, List<String>> =
            centerRepository.getAvailableServices(params.centerCode).apply {
                return when(this) {
                    is Either.Left -> Either.Left(AvailableServicesFailure())
                    is Either.Right -> {
                        // An empty list counts as a failure, so callers never receive a Right with
                        // no services.
                        if (b.isEmpty()) Either.Left(AvailableServicesFailure())
                        else Either.Right(b)
                    }
                }

            }

    class AvailableServicesFailure : Failure.FeatureFailure()

    class Params(val centerCode: Int)

}
