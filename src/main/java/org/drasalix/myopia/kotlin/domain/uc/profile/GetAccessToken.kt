/*
 * Fetches a token by handing the code and state from Params straight to CoreRepository.getToken,
 * returning the repository's Either, success or Failure, without changing it.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import javax.inject.Inject

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ApprenderToken
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CoreRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetAccessToken @Inject constructor(
    private val coreRepository: CoreRepository,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager
) : UseCase<ApprenderToken, GetAccessToken.Params>() {

    override suspend fun run(params: Params): Either<Failure, ApprenderToken> =
        coreRepository.getToken(params.code, params.state)

    /**
     * Both strings are forwarded exactly as given; nothing here checks them for being empty.
     */
    class Params(val code: String, val state: String)
}
