/*
 * Fills in chart data for each given profile by asking the repository for it with the shared time
 * constant, then returns that same list, now changed in place, as Right.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import kotlinx.coroutines.CoroutineScope
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetProfilesData(private val userRepository: UserRepository) :
    UseCase<MutableList<Profile>, GetProfilesData.Params>() {

    class Params(
        val profiles: MutableList<Profile>, val timeDataConstant: Int
    )

    override suspend fun run(params: Params): Either<Failure, MutableList<Profile>> {

        params.profiles.forEach { profile ->
            userRepository.getData(
                profile.code, params.timeDataConstant
            ).let { get ->
                if (get is Either.Right) {
                    profile.chartData = get.b
                }
            }
        }
        /**
         * Always Right: a failed fetch leaves that profile's chartData as it was and never reaches
         * the caller.
         */
        return Either.Right(params.profiles)
    }
}
