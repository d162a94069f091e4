/*
 * Performs the same configuration lookup as GetProfessionalConfiguration, but extends UseCaseSync
 * instead of UseCase; the repository call and the handling of its result are identical.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCaseSync

class GetProfessionalConfigurationSync(private val userRepository: UserRepository) : UseCaseSync<ProfessionalConfiguration, GetProfessionalConfigurationSync.Params>() {

    class Params(val profileCode: Int)

    override suspend fun run(params: Params): Either<Failure, ProfessionalConfiguration> {
        /**
         * Failures keep their original type; no repository failure is mapped to another one here.
         */
        return when(val eitherSuccess = userRepository.getConfiguration(params.profileCode)){
            is Either.Left -> eitherSuccess
            is Either.Right -> Either.Right(eitherSuccess.b)
        }
    }

}
