/*
 * Turns the first archived average-time entry into a percentage of the profile's daily time limit,
 * rounded up and capped at 100.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import javax.inject.Inject
import kotlin.math.ceil

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetUsePercentage @Inject constructor() :
    UseCase<GetUsePercentage.ReturnParams, GetUsePercentage.Params>() {

    override suspend fun run(params: Params): Either<Failure, ReturnParams> {
        var avgTime = 0f
        // Only the first entry is used; an empty list leaves avgTime at 0, so the percentage is 0.
        if (params.archiveData.avgTime.isNotEmpty()) {
            avgTime =
                (params.archiveData.avgTime.getOrNull(0)?.count?.toFloat() ?: 0F) *
                        (params.archiveData.avgTime.getOrNull(0)?.avg ?: 0F)
        }

        // A profile without a time limit falls back to 120.
        val timeLimit = params.profile.timeLimit?.toFloat() ?: 120f

        //% al día : (Avg de time * count) * 100/time limit
        var perc = ceil(avgTime / timeLimit * 100).toInt()
        // For example, count 3 and avg 20 give 60, and 60 over 120 gives 50. A zero limit makes
        // the ratio infinite, which becomes Int.MAX_VALUE and is capped to 100, while 0 over 0 is
        // NaN, which becomes 0.
        perc = if (perc > 100) 100 else perc

        val r = ReturnParams(perc)
        return Either.Right(r)
    }


    class Params(val profile: Profile, val archiveData: ArchiveData)

    class ReturnParams(var percentage: Int)
}
