/*
 * Forwards a campaign type and URL to the repository and returns its result unchanged, with no
 * local validation of either value; success or failure comes entirely from postCampaign.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SendUrlCampaign(private val userRepository: UserRepository) :
    UseCase<Unit, SendUrlCampaign.Params>() {

    class Params(val type: String, val url: String)

    override suspend fun run(params: Params): Either<Failure, Unit> {
        return userRepository.postCampaign(params.type, params.url)
    }

}
