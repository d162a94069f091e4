/*
 * Returns UserRepository.getData for the given profile code and time constant exactly as it comes
 * back, on the UseCaseSync base.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCaseSync

class GetProfileDataSync(private val userRepository: UserRepository) : UseCaseSync<ArchiveData, GetProfileDataSync.Params>() {

    class Params(val profileCode: Int, val timeDataConstant: Int)

    override suspend fun run(params: Params): Either<Failure, ArchiveData> {
        /**
         * Unlike GetProfileData, a NetworkConnection failure is not mapped to NoProfileData here.
         */
        return userRepository.getData(params.profileCode, params.timeDataConstant)
    }
}
