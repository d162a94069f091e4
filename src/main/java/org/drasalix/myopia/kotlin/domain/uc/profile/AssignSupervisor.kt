/*
 * Passes a child's hash to UserRepository.assignSupervisor and returns the repository's Either
 * unchanged; no local state is read or written here.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class AssignSupervisor(private val userRepository: UserRepository) : UseCase<Unit, AssignSupervisor.Params>() {

    override suspend fun run(params: Params): Either<Failure, Unit> {
        return userRepository.assignSupervisor(params.childHash)
    }

    class Params(val childHash: String)
}
