/*
 * Uploads an avatar for a profile, then edits the profile on the server so that it uses that
 * avatar, and returns new params built from the updated profile. The edit runs only after a
 * successful upload. Any failure from either step becomes UploadAvatarFailure, so the original
 * cause is not passed on.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import kotlinx.coroutines.CoroutineScope
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class UploadAvatar(private val userRepository: UserRepository) :
    UseCase<UploadAvatar.Params, UploadAvatar.Params>() {
    class Params(
        val accountCode: Int,
        val userAccount: UserAccount,
        val profile: Profile,
        val avatar: String,
    )

    override suspend fun run(params: Params): Either<Failure, Params> =
        when (val avatarResponse = userRepository.uploadAvatar(
            params.profile.code, params.avatar
        )) {
            is Either.Right -> {
                // The returned avatar is the updated profile's image, or the given avatar when
                // that image is null.
                when (val update = requestUpdate(params)) {
                    is Either.Right -> Either.Right(
                        Params(
                            params.accountCode,
                            params.userAccount,
                            update.b,
                            update.b.image ?: params.avatar
                        )
                    )
                    is Either.Left -> Either.Left(Failure.UploadAvatarFailure)
                }
            }
            is Either.Left -> Either.Left(Failure.UploadAvatarFailure)
        }

    /**
     * Besides the account and profile codes, only avatar and ownDevice are sent; every other
     * editable field goes as null.
     */
    private fun requestUpdate(params: Params): Either<Failure, Profile> =
        when (val update = userRepository.editProfile(
            accountcode = params.accountCode,
            profileCode = params.profile.code,
            avatar = params.avatar,
            birthday = null,
            genre = null,
            survey = null,
            protection = null,
            timeLimit = null,
            ownDevice = params.profile.ownDevice,
            ethnicity = null,
            alias = null,
            isChildEditing = null
        )) {
            is Either.Left -> Either.Left(Failure.UploadAvatarFailure)
            is Either.Right -> {
                // A null body counts as failure. Otherwise the result is the input profile copied
                // with image set to the avatar, and its chartData set to a copy() of the input's
                // chart data.
                update.b?.let { profile ->
                    val data = params.profile.chartData?.copy()
                    val newParams = params.profile.copy(image = params.avatar).apply { chartData = data }
                    Either.Right(newParams)
                } ?: Either.Left(Failure.UploadAvatarFailure)
            }
        }
}
