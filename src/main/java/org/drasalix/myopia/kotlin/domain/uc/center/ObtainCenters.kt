/*
 * Searches centers by optional text, coordinates and radius, then marks each result already
 * present in App.currentCenterList as connected to the user. Failures pass through. On success the
 * same Either is returned, with its list entries mutated in place.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class ObtainCenters(private val centerRepository: CenterRepository) : UseCase<List<Center>, ObtainCenters.Params>() {

    override suspend fun run(params: Params): Either<Failure, List<Center>> =
            centerRepository.centers(params.search, params.latitude, params.longitude, params.radius).apply {
                return when (this) {
                    is Either.Left -> this
                    is Either.Right -> {
                        // Flag the centers already linked to the current user
                        this.b.forEach {
                            // Matching is by code only, as a linear scan per result, so n results
                            // against m stored centers cost up to n×m comparisons.
                            val center = App.currentCenterList.firstOrNull { center -> center.code == it.code }
                            // The flag is only ever set, never cleared, so a center missing from
                            // the stored list keeps whatever value the repository gave it.
                            if (center != null) it.isConnectedWithUser = true
                        }
                        this
                    }
                }
            }

    /**
     * run does not read profile.
     */
    class Params(val search: String?, val latitude: String?, val longitude: String?, val radius: Int?, val profile: Profile)

}
