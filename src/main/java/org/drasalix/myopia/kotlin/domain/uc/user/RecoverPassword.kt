/*
 * Checks an email address locally and asks the repository to send a password recovery only when
 * the check passes, so blank or malformed input never reaches the server.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class RecoverPassword(val userRepository: UserRepository) :
    UseCase<Unit, RecoverPassword.Params>() {

    class Params(val email: String)

    override suspend fun run(params: Params): Either<Failure, Unit> {

        val taskEither = Validator.validate(params.email)
        if (taskEither is Either.Left) {
            return taskEither.left(taskEither.a)
        }

        return userRepository.recoveryPassword(params.email)

    }

    object Validator {
        /**
         * The checks run on the trimmed value, in order: "  " gives RequiredField, "abc" gives
         * EmailWrong, and " a@b " passes, though run still sends the untrimmed string to the
         * repository.
         */
        fun validate(email: String): Either<Failure, Unit> {
            if (email.trim().isEmpty())
                return Either.Left(RequiredField())
            if (!email.trim().contains("@"))
                return Either.Left(EmailWrong())
            return Either.Right(Unit)
        }
    }

    class EmailWrong : Failure.FeatureFailure()
    class RequiredField : Failure.FeatureFailure()
}
