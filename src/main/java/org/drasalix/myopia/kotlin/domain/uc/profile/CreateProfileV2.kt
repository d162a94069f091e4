/*
 * Validates a new profile, creates it under the profile code currently held in
 * serverSharedPreferencesManager, and stores the returned account as the current user data.
 * Validator runs first, and a failure there returns before the repository is touched. The returned
 * UserAccount is saved to userDataAccount and returned on its own. Any repository failure, or a
 * success without an account, becomes Failure.CreateProfileFailure.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Fields
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class CreateProfileV2(
    private val userRepository: UserRepository,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager
) : UseCase<UserAccount, CreateProfileV2.Params>() {

    override suspend fun run(params: Params): Either<Failure, UserAccount> {
        // The repository receives currentProfileCode as parentProfileCode, read when run executes.
        // It gets only the ids of the genre and survey Fields, and alias falls back to name when
        // it is null.
        return Validator.validate(params.name, params.birthday, params.genre).let { isValid ->
            when (isValid) {
                is Either.Left -> Either.Left(isValid.a)
                is Either.Right -> userRepository.createProfileV2(
                        parentProfileCode = serverSharedPreferencesManager.currentProfileCode,
                        name = params.name,
                        avatar = params.avatar,
                        birthday = params.birthday,
                        genre = params.genre?.id,
                        survey = params.parentsSurvey?.id,
                        protection = params.protection,
                        ownDevice = params.ownDevice,
                        ethnicity = params.ethnicity,
                        alias = params.alias ?: params.name
                ).let { result ->
                    when (result) {
                        is Either.Left -> Either.Left(Failure.CreateProfileFailure)
                        is Either.Right -> {
                            // Storing before returning matters: return@run exits run from inside
                            // let, so the CreateProfileFailure below is reached only when b is
                            // null.
                            result.b?.let {
                                serverSharedPreferencesManager.userDataAccount = it
                                return@run Either.Right(it)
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
         * The first failing rule decides the result: a name of "Al" yields AccountNameWrong, and a
         * null gender or one named "Sexo" yields WrongGender.
         */
        fun validate(accountName: String, birthday: String, gender: Field?): Either<Failure, Unit> {
            return when {
                accountName.trim().length < 3 -> Either.Left(AccountNameWrong())
                accountName.trim().isEmpty() -> Either.Left(RequireFieldsV2(Fields.NAME))
                birthday.trim().isEmpty() -> Either.Left(RequireFieldsV2(Fields.BIRTHDAY))
                !validateBirthday(birthday) -> Either.Left(WrongBirthday())
                gender == null -> Either.Left(WrongGender())
                gender.name == "Sexo" -> Either.Left(WrongGender())
                else -> Either.Right(Unit)
            }
        }

        /**
         * A birthday is accepted when SimpleDateFormat parses it with the yyyy/MM/dd pattern
         * without throwing ParseException.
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

    /**
     * Only name and birthday are required. Omitted options default to ProtectionType.FULL.code for
     * protection, true for ownDevice and 0 for ethnicity.
     */
    class Params(
            val name: String,
            val avatar: String? = null,
            val birthday: String,
            val genre: Field? = null,
            val parentsSurvey: Field? = null,
            val protection: Long? = ProtectionType.FULL.code,
            val ownDevice: Boolean? = true,
            val ethnicity: Long? = 0,
            val alias: String? = null
    )
}
