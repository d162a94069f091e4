/*
 * Saves the user's answers on terms by forwarding them to UserRepository.setTerms; whatever Either
 * the repository gives, success or failure, is returned unchanged.
 */
package org.drasalix.myopia.kotlin.domain.uc.conditions

import org.json.JSONArray
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class AcceptTerms(private val userRepository: UserRepository) : UseCase<Unit, AcceptTerms.Params>() {

    override suspend fun run(params: Params): Either<Failure, Unit> {
        return userRepository.setTerms(
                params.terms,
                params.finalities,
                params.promotions,
                params.accountCode
        )
    }

    /**
     * Fields pass through in the order setTerms takes them: terms, finalities, promotions,
     * accountCode.
     */
    class Params(val terms: JSONArray, val finalities: JSONArray, val promotions: String, val accountCode: Int)
}
