/*
 * Fetches the Terms for a language and an optional type from UserRepository.getConditions and
 * returns its Either unchanged, with no mapping or checks of its own.
 */
package org.drasalix.myopia.kotlin.domain.uc.conditions

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class ObtainConditions(private val userRepository: UserRepository) : UseCase<Terms, ObtainConditions.Params>() {

    override suspend fun run(params: Params): Either<Failure, Terms> {
        return userRepository.getConditions(params.lang, params.type)
    }

    /**
     * type may be null and is passed on as it is.
     */
    class Params(val lang: String, val type: String?)
}
