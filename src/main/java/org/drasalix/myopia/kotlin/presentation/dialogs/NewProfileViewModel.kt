/*
 * Drives a profile dialog's screen state through one LiveData. Creating a profile, editing one and
 * loading server utilities each set Loading first, then run a use case in this view model's own
 * coroutine scope. Each result is split with either: failures go to the inherited handleFailure,
 * and successes become a Render state. Creating and editing both render EditedProfile, so an
 * observer cannot tell them apart by state type. A separate helper writes a Bitmap to a JPEG file.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerUtils
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfileV2
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.UploadAvatar
import org.drasalix.myopia.kotlin.domain.uc.user.Utils

class NewProfileViewModel(
        private val createProfile: CreateProfileV2,
        private val utils: Utils,
        private val uploadAvatarUseCase: UploadAvatar,
        private val editProfile: EditProfile
) : BaseViewModel(), KoinComponent {
    /**
     * Only this class writes the state; observers get it read-only through state.
     */
    private val _state: MutableLiveData<ScreenState<NewProfileScreenState>> = MutableLiveData()
    val state: LiveData<ScreenState<NewProfileScreenState>> = _state

    var isAvatarSet = false

    /**
     * Every use case here runs in coroutineScope, which is built on this one Job, so cancelling
     * the Job in onCleared stops all pending requests together.
     */
    private val job: CompletableJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)


    lateinit var onProfileSuccess: (Profile, Dialog) -> Unit
    lateinit var onProfileFailure: () -> Unit

    fun createNewAccount(name: String, avatar: String? = null, birthday: String, gender: Field?, parentsSurvey: Field?) {
        _state.value = ScreenState.Loading

        createProfile.execute(
            { result -> result.either(::handleFailure, ::handleNewAccount) },
            CreateProfileV2.Params(name, avatar, birthday, gender, parentsSurvey),
            coroutineScope
        )
    }

    fun editProfile(
            accountCode: Int,
            profile: Profile,
            birthday: String? = null,
            avatar: String? = null,
            gender: Field? = null,
            parentsSurvey: Field? = null,
            protection: Field? = null,
            timeLimit: String? = null
    ) {
        _state.value = ScreenState.Loading
        editProfile.execute(
            { result -> result.either(::handleFailure, ::handleProfileEdit) },
            EditProfile.Params(
                accountCode,
                profile,
                birthday,
                avatar,
                gender,
                parentsSurvey,
                protection,
                timeLimit
            ),
            coroutineScope
        )
    }

    private fun handleProfileEdit(profile: Profile) {
        _state.value = ScreenState.Render(NewProfileScreenState.EditedProfile(profile))
    }

    private fun handleNewAccount(profile: UserAccount) {
        // Takes the last entry of the returned account's profile list as the one just created; on
        // an empty list, last() throws NoSuchElementException.
        _state.value = ScreenState.Render(NewProfileScreenState.EditedProfile(profile.accounts.last()))
    }

    /**
     * Passes Unit because this use case takes no parameters; the result renders as ShowUserUtils.
     */
    fun utils() {
        _state.value = ScreenState.Loading
        utils.execute({ it.either(::handleFailure, ::handleUtils) }, Unit, coroutineScope)
    }

    private fun handleUtils(serverUtils: ServerUtils) {
        _state.value = ScreenState.Render(NewProfileScreenState.ShowUserUtils(serverUtils))
    }

    fun bitmapToFile(bitmap: Bitmap, file: File): Uri {
        // A random UUID name keeps repeated calls in the same directory from overwriting each
        // other.
        val imageFile = File(file, "${UUID.randomUUID()}.jpg")
        try {
            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.flush()
            }
        } catch (e: IOException) {
            // Deletes the partly written file before rethrowing, so a failed write leaves nothing
            // behind for the caller to clean up.
            e.printStackTrace()
            imageFile.delete()
            throw e
        }
        // The Uri is parsed from a plain absolute path, so it has no scheme.
        return Uri.parse(imageFile.absolutePath)
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
