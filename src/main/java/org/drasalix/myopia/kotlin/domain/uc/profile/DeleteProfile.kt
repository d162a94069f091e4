/*
 * Deletes a profile through the repository and replaces the stored user data with the account the
 * repository returns. A repository failure is passed back unchanged, and a success without an
 * account becomes Failure.NullResult. On success the caller gets back the profileCode it asked to
 * delete, e.g. 7 for Params(7).
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class DeleteProfile(
    private val userRepository: UserRepository,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager
) : UseCase<Int, DeleteProfile.Params>() {

    override suspend fun run(params: Params): Either<Failure, Int> {
        return userRepository.deleteProfile(params.profileCode).let { deleteResult ->
            when (deleteResult) {
                is Either.Left -> Either.Left(deleteResult.a)
                is Either.Right -> deleteResult.b?.let {
                    this.serverSharedPreferencesManager.userDataAccount = it
                    Either.Right(params.profileCode)
                } ?: Either.Left(Failure.NullResult())
            }
        }
    }

    class Params(val profileCode: Int)
}
