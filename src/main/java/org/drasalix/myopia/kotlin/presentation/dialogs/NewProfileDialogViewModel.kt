/*
 * Runs the use cases behind the new-profile dialog and publishes their outcome as ScreenState
 * values on a LiveData. Each public call first posts Loading, then starts a use case on
 * coroutineScope, a Default-dispatcher scope tied to one Job. The result is split with either:
 * failures go to the inherited handleFailure, and successes go to a private handler that posts a
 * Render state. onCleared cancels the shared Job, which ends any work still running in that scope.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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

class NewProfileDialogViewModel(private val createProfile: CreateProfileV2,
                                private val utils: Utils,
                                private val uploadAvatarUseCase: UploadAvatar,
                                private val editProfile: EditProfile
) : BaseViewModel(), KoinComponent {
    var isAvatarSet = false
    lateinit var onProfileSuccess: (Profile, Dialog) -> Unit
    lateinit var onProfileFailure: () -> Unit

    private val _state = MutableLiveData<ScreenState<NewProfileScreenState>>()
    val state: LiveData<ScreenState<NewProfileScreenState>> = _state

    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)

    fun createNewProfile(name: String, avatar: String? = null, birthday: String, gender: Field?, parentsSurvey: Field?) {
        // Loading is posted before the request starts, so observers see a pending state until a
        // success or failure handler replaces it.
        _state.value = ScreenState.Loading
        createProfile.execute({ it.either(::handleFailure, ::handleNewProfile) }, CreateProfileV2.Params(name, avatar, birthday, gender, parentsSurvey), coroutineScope)
    }

    /**
     * Treats the last entry of accounts as the newly created child profile, so it depends on the
     * server appending the new profile at the end; an empty list would make last() throw
     * NoSuchElementException.
     */
    private fun handleNewProfile(updatedUserAccount: UserAccount){
        _state.value = ScreenState.Render(
            NewProfileScreenState.ChildProfileCreated(  updatedUserAccount.accounts.last())
        )
    }

    fun utils(){
        _state.value = ScreenState.Loading
        utils.execute({ it.either(::handleFailure, ::handleUtils) }, Unit, coroutineScope)
    }


    private fun handleUtils(serverUtils: ServerUtils){
        _state.value = ScreenState.Render(
            NewProfileScreenState.ShowUserUtils(serverUtils)
        )
    }

    /**
     * Writes the bitmap as a full-quality JPEG to a randomly named file inside the given directory
     * and returns a Uri parsed from the absolute path, with no file scheme; for example, directory
     * /cache gives /cache/<uuid>.jpg.
     */
    fun bitmapToFile(bitmap: Bitmap, file: File): Uri {
        // Initialize a new file instance to save bitmap object
        val randomUid = UUID.randomUUID()
        // Shadows the parameter, which is used only as the parent directory.
        var file = File(file, "${randomUid}.jpg")

        try {
            // Compress into jpeg format image at 100% quality
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
            }
        } catch (e: IOException) {
            // On a write failure the partial file is deleted and the exception rethrown, so a
            // caller never receives a Uri for an incomplete image.
            e.printStackTrace()
            file.delete()
            throw e
        }

        // Return the saved bitmap uri
        return Uri.parse(file.absolutePath)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels coroutines started in coroutineScope, so use cases still running after the
        // ViewModel is cleared stop before posting results.
        job.cancel()
    }

}
