/*
 * Loads a profile's archive data for a given time constant and turns a network failure into this
 * use case's own NoProfileData failure.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetProfileData(private val userRepository: UserRepository) : UseCase<ArchiveData, GetProfileData.Params>() {

    class Params(val profileCode: Int, val timeDataConstant: Int)
    object NoProfileData : Failure.FeatureFailure()

    override suspend fun run(params: Params): Either<Failure, ArchiveData> {
        return when(val eitherData = userRepository.getData(params.profileCode, params.timeDataConstant)){
            is Either.Left -> {
                // Only NetworkConnection is replaced; every other failure, and any success, passes
                // through as the repository returned it.
                if(eitherData.a == Failure.NetworkConnection) Either.Left(NoProfileData)
                else eitherData
            }
            is Either.Right -> {
                eitherData
            }
        }
    }
}
