/*
 * Loads a profile's professional configuration through UserRepository.getConfiguration and hands
 * its outcome to the caller through the UseCase base.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import android.content.Context
import org.koin.core.KoinComponent
import org.koin.core.get
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetProfessionalConfiguration(private val userRepository: UserRepository) : UseCase<ProfessionalConfiguration, GetProfessionalConfiguration.Params>(), KoinComponent {


    class Params(val profileCode: Int)
    object NoConfiguration : Failure.FeatureFailure()
    private val appContext: Context = get()

    override suspend fun run(params: Params): Either<Failure, ProfessionalConfiguration> {
        /**
         * A Left is returned as it is and a Right is rewrapped with the same value, so the result
         * always matches what the repository gave.
         */
        return when(val eitherSuccess = userRepository.getConfiguration(params.profileCode)){
            is Either.Left -> eitherSuccess
            is Either.Right -> Either.Right(eitherSuccess.b)
        }
    }

}
