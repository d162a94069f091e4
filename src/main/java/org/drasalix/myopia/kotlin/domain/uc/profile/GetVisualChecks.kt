/*
 * Fetches a profile's refraction table from the repository and returns only the entries dated
 * before now, newest first, passing any repository failure through unchanged.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import kotlinx.coroutines.CoroutineScope
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Refraction
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetVisualChecks(private val userRepository: UserRepository) :
    UseCase<List<Refraction>, GetVisualChecks.Params>() {
    class Params(
        val profileId: Int,
        val category: String?,
        val type: String?,
        val numberOfChecks: Int?
    )

    override suspend fun run(params: Params): Either<Failure, List<Refraction>> {
        /**
         * Missing params fall back to category "myopia", type "clinical" and 10 checks.
         */
        val getPrevious = userRepository.getRefractionTable(
            profileCode = params.profileId,
            category = params.category ?: "myopia",
            type = params.type ?: "clinical",
            numberOfChecks = params.numberOfChecks ?: 10
        )
        return when (getPrevious) {
            is Either.Left -> Either.Left(getPrevious.a)
            is Either.Right -> {
                // Timestamps are compared with the current time in seconds, and a null entry or
                // timestamp counts as 0 and is kept; with now at 1800, an entry at 1700 stays and
                // one at 1900 is dropped.
                val filtered = getPrevious.b.filter { (it?.timestamp ?: 0L) < System.currentTimeMillis() / 1000 }
                val sorted = filtered.sortedByDescending { it?.timestamp }
                // An empty result is still a success: Right of a new empty list.
                if (sorted.isNotEmpty()) Either.Right(sorted) else Either.Right(arrayListOf())
            }
        }
    }
}
