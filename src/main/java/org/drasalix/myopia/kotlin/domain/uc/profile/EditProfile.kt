/*
 * Validates and submits a profile edit, then builds the updated Profile that the rest of the app
 * sees. run checks alias and birthday through Validator only when both are supplied; otherwise it
 * goes straight to requestUpdate. requestUpdate sends the fields to UserRepository.editProfile. On
 * success it merges the server reply with the caller's values and the existing profile. When the
 * edited profile is the app's current one, App's copy is replaced too, so validation, the
 * repository call and the app-state update happen in that order.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import android.content.Context
import java.text.ParseException
import org.koin.core.KoinComponent
import org.koin.core.get
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Fields
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class EditProfile(private val userRepository: UserRepository) : UseCase<Profile, EditProfile.Params>(), KoinComponent {


    /**
     * Every field after profile is optional, and a null Field or string leaves that value as it
     * was in the merged result. ownDevice defaults to true and is only sent to the repository; the
     * result takes ownDevice from the server reply.
     */
    class Params(val accountCode: Int, val profile: Profile, val birthday: String? = null, val avatar: String? = null,
                 val genre: Field? = null, val parentsSurvey: Field? = null, val protection: Field? = null,
                 val timeLimit: String? = null, val ownDevice: Boolean? = true, val ethnicity: Field? = null, val alias: String? = null)

    class AliasNameWrong : Failure.FeatureFailure()
    class WrongBirthday : Failure.FeatureFailure()

    private val mContext: Context = get()

    override suspend fun run(params: Params) : Either<Failure, Profile> {
        return if(params.alias == null || params.birthday == null){
            // Without both alias and birthday there is nothing to validate
            requestUpdate(params)
        }else{
            // A failed validation returns its failure and no repository call is made.
            when(val validation = Validator.validate(params.alias, params.birthday)){
                is Either.Left -> Either.Left(validation.a)
                is Either.Right -> requestUpdate(params)
            }
        }
    }

    private fun requestUpdate(params: Params) :Either<Failure, Profile>{
        // Field values are sent by id, so a null Field sends null. The last argument is true for
        // any profile that is not a parent profile.
        val updateProfileEither = userRepository.editProfile(
            params.accountCode, params.profile.code, params.avatar, params.birthday,
            params.genre?.id, params.parentsSurvey?.id, params.protection?.id, params.timeLimit, params.ownDevice,
            params.ethnicity?.id, params.alias, !params.profile.isParentProfile)

        return when(updateProfileEither){
            is Either.Left -> updateProfileEither
            is Either.Right -> {
                val profileData =
                    updateProfileEither.b

                // A success that carries no data is reported as NullResult instead of an updated
                // profile.
                if (profileData == null) Either.Left(Failure.NullResult())
                else{
                    // Caller values win for alias, birthday, gender, survey and ethnicity. Image,
                    // protection and timeLimit come from the server when it returns them, else
                    // from the old profile, and ownDevice always comes from the server. For
                    // example, a null alias in Params keeps the stored alias.
                    val profile = params.profile.copy(
                        code = params.profile.code,
                        accountId = params.profile.accountId,
                        name = params.profile.name,
                        alias = params.alias ?: params.profile.alias,
                        birthday = params.birthday ?: params.profile.birthday,
                        image = if (profileData.image != null) profileData.image else params.profile.image,
                        gender = params.genre ?: params.profile.gender,
                        survey = params.parentsSurvey ?: params.profile.survey,
                        ethnicity = params.ethnicity ?: params.profile.ethnicity,
                        protection = if(profileData.protection != null) profileData.protection else params.profile.protection,
                        timeLimit = if(profileData.timeLimit != null) profileData.timeLimit else params.profile.timeLimit,
                        ownDevice = profileData.ownDevice)

                    // The new profile gets its own copy of the old chart data rather than sharing
                    // the same object.
                    profile.chartData = params.profile.chartData?.copy()
                    // Only the profile that is active in the app is pushed into App's global
                    // state; editing any other profile leaves it untouched.
                    if(App.currentProfile.profileCode == params.profile.code){
                        Utils.Log("Calling updateCurrentProfile from EditProfile")
                        App.updateCurrentProfile(profile)
                    }
                    Either.Right(profile)
                }
            }
        }
    }


    object Validator {
        /**
         * Checks run in order and the first failing one wins. For example, alias " ab " trims to
         * length 2 and fails with AliasNameWrong before the birthday is looked at.
         */
        fun validate(alias: String, birthday: String): Either<Failure, Unit> {
            return when {
                alias.trim().length < 3 -> Either.Left(
                    AliasNameWrong()
                )
                alias.trim().isEmpty() -> Either.Left(RequireFields(
                    Fields.ALIAS)
                )
                birthday.trim().isEmpty() -> Either.Left(RequireFields(
                    Fields.BIRTHDAY)
                )
                !validateBirthday(birthday) -> Either.Left(
                    WrongBirthday()
                )
                else -> Either.Right(Unit)
            }
        }

        private fun validateBirthday(birthday: String):Boolean{
            return try {
                // Strict parsing makes an out-of-range date such as month 13 throw instead of
                // rolling over into the next year; the flag is set on the shared formatter at each
                // call.
                Localization.DATE_API.isLenient = false
                // Only a ParseException counts as invalid, and the parsed date itself is
                // discarded.
                Localization.DATE_API.parse(birthday)
                true
            } catch (e: ParseException) {
                false
            }
        }
    }



}
