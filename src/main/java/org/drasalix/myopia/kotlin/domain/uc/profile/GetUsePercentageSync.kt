/*
 * Computes the same capped daily use percentage as GetUsePercentage on UseCaseSync, from the first
 * archived entry's count times avg against the profile's time limit.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import javax.inject.Inject
import kotlin.math.ceil

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCaseSync

class GetUsePercentageSync @Inject constructor() :
    UseCaseSync<GetUsePercentageSync.ReturnParams, GetUsePercentageSync.Params>() {

    override suspend fun run(params: Params): Either<Failure, ReturnParams> {
        val avgTime =
            if (params.archiveData.avgTime.isNotEmpty())
                // Indexing is guarded by the emptiness check, so an empty list yields 0 instead of
                // throwing.
                params.archiveData.avgTime[0].count * params.archiveData.avgTime[0].avg
            else
                0f

        // 120 is used whenever the profile has no time limit.
        val timeLimit = params.profile.timeLimit?.toFloat() ?: 120f

        //% al día : (Avg de time * count) * 100/time limit
        var perc = ceil(avgTime / timeLimit * 100).toInt()
        // For example, count 5 and avg 30 give 150, and 150 over 120 gives 125, capped to 100.
        // Values below 0 are not clamped.
        perc = if (perc > 100) 100 else perc

        val r = ReturnParams(perc)
        return Either.Right(r)
    }


    class Params(val profile: Profile, val archiveData: ArchiveData)

    class ReturnParams(var percentage: Int)
}
