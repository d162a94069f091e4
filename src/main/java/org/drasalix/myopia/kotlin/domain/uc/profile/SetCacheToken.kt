/*
 * Hands the code and state to CoreRepository.setTokenCache and returns its Either unchanged, so
 * success carries only Unit.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import javax.inject.Inject

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.CoreRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SetCacheToken @Inject constructor(private val coreRepository: CoreRepository) :
    UseCase<Unit, SetCacheToken.Params>() {

    override suspend fun run(params: Params): Either<Failure, Unit> =
        coreRepository.setTokenCache(params.code, params.state)

    /**
     * Both values go to the repository as given, without checks.
     */
    class Params(val code: String, val state: String)
}
