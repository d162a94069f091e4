/*
 * Validates the name and email fields locally and, only when they pass, forwards them with the
 * unvalidated country to the repository's signup, returning its result unchanged.
 */
package org.drasalix.myopia.kotlin.domain.uc.user

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class SignUp(val userRepository: UserRepository) : UseCase<Unit, SignUp.Params>() {
    override suspend fun run(params: Params): Either<Failure, Unit> {

        Validator.validate(params.firstname, params.lastname, params.email).apply {
            if (this is Either.Left) return left(this.a)
        }
        // Repository failures and success pass straight back to the caller.
        return userRepository.signup(params.firstname, params.lastname, params.email, params.country)
    }

    object Validator {
        fun validate(firstname: String, lastname: String, email: String): Either<Failure, Unit> {
            // The first matching check wins, and each trims its input first; e.g. "ann@x" with
            // first name "Al" fails with FirstNameWrong, because the trimmed length 2 is below 3.
            return when {
                email.trim().let {
                    !it.contains("@")
                } -> Either.Left(EmailWrong())
                firstname.trim().length < 3 -> Either.Left(FirstNameWrong())
                lastname.trim().length < 0 -> Either.Left(LastNameWrong())
                firstname.trim().isEmpty() || email.trim().isEmpty() -> Either.Left(RequireFields())
                else -> Either.Right(Unit)
            }

        }

    }

    class Params(val firstname: String, val lastname: String, val email: String, val country: String)

    class FirstNameWrong : Failure.FeatureFailure()
    class LastNameWrong : Failure.FeatureFailure()
    class EmailWrong : Failure.FeatureFailure()

    internal class RequireFields : Failure.FeatureFailure()
}
