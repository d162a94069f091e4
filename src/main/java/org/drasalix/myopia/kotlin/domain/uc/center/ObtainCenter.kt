/*
 * Looks up one center by its code and passes the repository's result through unchanged, failures
 * included.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class ObtainCenter(private val centerRepository: CenterRepository) : UseCase<Center, ObtainCenter.Params>() {

    override suspend fun run(params: Params) = centerRepository.center(params.centerCode)

    class Params(val centerCode: Int)

}
