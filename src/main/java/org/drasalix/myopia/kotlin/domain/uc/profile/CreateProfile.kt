/*
 * Validates a new profile's name, birthday and gender, then asks the repository to create it and
 * keeps the returned account as the stored user data. Validator runs first, and any failure there
 * returns before the repository is called. On success the repository's UserAccount is written to
 * serverSharedPreferencesManager.userDataAccount and returned together with the caller's Params in
 * ReturnParams. Any repository failure, or a success carrying no account, becomes
 * Failure.CreateProfileFailure.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Fields
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class CreateProfile(
    private val userRepository: UserRepository,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager
) : UseCase<CreateProfile.ReturnParams, CreateProfile.Params>() {

    override suspend fun run(params: Params): Either<Failure, ReturnParams> {
        // Validation failures keep their own type, such as WrongBirthday, unlike repository
        // failures below, which are all mapped to one failure.
        return Validator.validate(params.name, params.birthday, params.gender).let { isValid ->
            when (isValid) {
                is Either.Left -> Either.Left(isValid.a)
                is Either.Right -> userRepository.createProfile(
                    params.name,
                    params.birthday
                ).let { result ->
                    when (result) {
                        is Either.Left -> Either.Left(Failure.CreateProfileFailure)
                        is Either.Right -> {
                            // The account must be stored before returning; return@run leaves run
                            // directly, so the fallback below runs only when b is null.
                            result.b?.let {
                                serverSharedPreferencesManager.userDataAccount = it
                                return@run Either.Right(ReturnParams(it, params))
                            }
                            Either.Left(Failure.CreateProfileFailure)
                        }
                    }
                }
            }
        }
    }

    class AccountNameWrong : Failure.FeatureFailure()
    class WrongBirthday : Failure.FeatureFailure()
    class WrongGender : Failure.FeatureFailure()

    object Validator {
        private val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)

        /**
         * Checks run in order and the first match wins: "ab" fails as AccountNameWrong before the
         * birthday is looked at, and because of trimming "  ab  " fails too.
         */
        fun validate(accountName: String, birthday: String, gender: Field?): Either<Failure, Unit> {
            return when {
                accountName.trim().length < 3 -> Either.Left(AccountNameWrong())
                accountName.trim().isEmpty() -> Either.Left(RequireFields(Fields.NAME))
                birthday.trim().isEmpty() -> Either.Left(RequireFields(Fields.BIRTHDAY))
                !validateBirthday(birthday) -> Either.Left(WrongBirthday())
                gender == null -> Either.Left(WrongGender())
                gender.name == "Sexo" -> Either.Left(WrongGender())
                else -> Either.Right(Unit)
            }
        }

        /**
         * A parse that throws ParseException means an unusable birthday: "2010/05/17" passes,
         * while "17-05-2010" fails.
         */
        private fun validateBirthday(birthday: String): Boolean {
            return try {
                this.dateFormat.parse(birthday)
                true
            } catch (_: ParseException) {
                false
            }
        }
    }

    class Params(
        val name: String,
        val birthday: String,
        val gender: Field?,
        val avatar: String
    )

    class ReturnParams(
        val userAccount: UserAccount,
        val params: Params
    )
}
