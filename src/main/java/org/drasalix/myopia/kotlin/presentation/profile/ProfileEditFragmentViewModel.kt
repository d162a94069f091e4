/*
 * View model for a profile edit screen. Each public action hands its parameters to a use case's
 * execute, together with one shared coroutine scope. The Either result goes either to
 * handleFailure or to a matching handle method, which posts a Render state to the LiveData.
 * Session, utils and avatar upload post Loading first; edit and delete do not. The isAvatarSet
 * flag gates uploadAvatar and is cleared after a successful edit.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import android.graphics.Bitmap
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.DeleteProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.UploadAvatar
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess
import org.drasalix.myopia.kotlin.domain.uc.user.Utils

class ProfileEditFragmentViewModel(
        private val userAccess: UserAccess,
        private val uploadAvatar: UploadAvatar,
        private val utils: Utils,
        private val editProfile: EditProfile,
        private val deleteProfile: DeleteProfile,
        private val serverSharedPreferencesManager: ServerSharedPreferencesManager) : BaseViewModel() {
    /**
     * Only ever cleared inside this class. While it is false, uploadAvatar returns without posting
     * a state or starting a request.
     */
    var isAvatarSet = false

    private val _state = MutableLiveData<ScreenState<ProfileEditFragmentScreenState>>()
    val state: LiveData<ScreenState<ProfileEditFragmentScreenState>>
        get() = _state


    /**
     * Parent job of coroutineScope. Cancelling it in onCleared cancels coroutines launched in that
     * scope after the view model is cleared.
     */
    private val job: CompletableJob = Job()
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    fun session() {
        _state.value = ScreenState.Loading

        // Loading is replaced later by GetSession on success, or handled by handleFailure on
        // error.
        userAccess.execute({ either ->
            either.either(::handleFailure, ::handleSession)
        }, UserAccess.Params(), coroutineScope)
    }

    fun utils() {
        _state.value = ScreenState.Loading

        utils.execute({ either ->
            either.either(::handleFailure, ::handleUtils)
        }, Unit, coroutineScope)
    }

    /**
     * Unlike session and utils, no Loading state is posted before this request. ethnicity and
     * alias are passed by name and the rest positionally, so reordering EditProfile.Params would
     * shift the positional arguments.
     */
    fun editProfile(accountCode: Int, profile: Profile, alias: String, birthday: String, avatar: String?,
                    ethnicity: Field?, gender: Field?, parentsSurvey: Field?) {

        editProfile.execute({ either ->
            either.either(::handleFailure, ::handleEditedProfile)
        }, EditProfile.Params(accountCode, profile, birthday, avatar, gender, parentsSurvey, ethnicity = ethnicity, alias = alias), coroutineScope)
    }

    fun handleEditedProfile(profile: Profile) {
        // Resets the flag, so another avatar upload after this edit needs it set to true again.
        isAvatarSet = false
        _state.value = ScreenState.Render(ProfileEditFragmentScreenState.ProfileEditedSuccess(profile))
    }

    fun handleUtils(serverUtils: ServerUtils) {
        _state.value = ScreenState.Render(ProfileEditFragmentScreenState.ShowUserUtils(serverUtils))

    }

    fun handleSession(userAccount: UserAccount) {
        _state.value = ScreenState.Render(ProfileEditFragmentScreenState.GetSession(userAccount))
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into a new randomly named file inside the
     * directory file, for example file/<random uuid>.jpg.
     */
    fun bitmapToFile(bitmap: Bitmap, file: File): Uri {
        val imageFile = File(file, "${UUID.randomUUID()}.jpg")
        try {
            val stream: OutputStream = FileOutputStream(imageFile)
            stream.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                stream.flush()
            }
        } catch (e: IOException) {
            // On a write failure the partly written file is deleted before the exception is
            // rethrown, so no truncated image is left in the directory.
            e.printStackTrace()
            imageFile.delete()
            throw e
        }
        // Uri.parse on a bare absolute path gives a Uri with only a path and no scheme.
        return Uri.parse(imageFile.absolutePath)
    }

    /**
     * Does nothing unless the preferences manager holds user data and isAvatarSet is true. The
     * stored account and profile code go into the upload params.
     */
    fun uploadAvatar(profile: Profile, avatar: String) {
        serverSharedPreferencesManager.userDataAccount?.let {
            if (isAvatarSet) _state.value = ScreenState.Loading
            if (isAvatarSet) {
                serverSharedPreferencesManager.userDataAccount?.let { userdata ->
                    _state.value = ScreenState.Loading
                    uploadAvatar.execute({ either ->
                        either.either(::handleFailure, ::handleAvatarUploaded)
                    }, UploadAvatar.Params(profile.code, userdata, profile, avatar), coroutineScope)
                }
            }
        }
    }

    /**
     * The returned params are not used; only the ImageUploaded signal is rendered.
     */
    fun handleAvatarUploaded(params: UploadAvatar.Params) {
        _state.value = ScreenState.Render(ProfileEditFragmentScreenState.ImageUploaded)
    }

    /**
     * Deletes by profile code alone. On success ChildDeleted is posted and the returned code is
     * discarded.
     */
    fun deleteChild(mProfile: Profile) {
        deleteProfile.execute({ either ->
            either.either(::handleFailure, ::handleProfileDeleted)
        }, DeleteProfile.Params(mProfile.code), coroutineScope)
    }

    fun handleProfileDeleted(profileCode: Int) {
        _state.value = ScreenState.Render(ProfileEditFragmentScreenState.ChildDeleted)
    }

}
