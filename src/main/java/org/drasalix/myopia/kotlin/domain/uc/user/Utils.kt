/*
 * Fetches server utility data by delegating directly to the user repository; it takes no
 * parameters and returns the repository's result as is.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class Utils(val userRepository: UserRepository) : UseCase<ServerUtils, Unit>() {
    override suspend fun run(params: Unit): Either<Failure, ServerUtils> = userRepository.utils()
}
