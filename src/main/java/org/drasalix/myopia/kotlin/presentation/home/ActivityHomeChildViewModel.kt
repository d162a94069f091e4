/*
 * Drives a child's home screen by turning user actions into use-case calls and publishing their
 * outcomes as screen states. Each action builds its input from the stored profile or the device
 * data and starts a use case in a scope tied to one job. The use case's result is split by either
 * into handleFailure or a success handler that writes a render state. Two LiveData streams are
 * kept apart: state carries the outcome of requests, while childProtection carries the fetched
 * protection level. Clearing the ViewModel cancels that job.
 */
package org.drasalix.myopia.kotlin.presentation.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProtection
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceFinish
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionLogout
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionProtection
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionRecalibration

class ActivityHomeChildViewModel(
    private val getProtection: GetProtection,
    private val petitionLogout: PetitionLogout,
    private val petitionRecalibration: PetitionRecalibration,
    private val petitionProtection: PetitionProtection,
    private val profileEdit: EditProfile,
    private val lendDeviceEnded: LendDeviceFinish
) : BaseViewModel() {

    /**
     * Written only inside this class; observers read it through the read-only state view below.
     */
    private val _state = MutableLiveData<ScreenState<ActivityHomeChildScreenState>>()
    val state: LiveData<ScreenState<ActivityHomeChildScreenState>> get() = _state

    private val _childProtection = MutableLiveData<ScreenState<ChildProtectionState>>()
    val childProtection: LiveData<ScreenState<ChildProtectionState>> get() = _childProtection

    /**
     * Parent of every use case started here, so cancelling it in onCleared stops all of them at
     * once.
     */
    private var job: CompletableJob = Job()
    private var coroutineScope = CoroutineScope(Dispatchers.Default + job)

    /**
     * If no current profile is stored, no request is sent and neither stream changes.
     */
    fun sendRequestToChangeProtection(requestWasToEnableProtection: Boolean) {
        App.sharedPreferencesManager.currentProfile?.let {
            petitionProtection.execute(
                { result -> result.either(::handleFailure, ::handleRequestToChangeProtection) },
                PetitionProtection.Params(it.code, requestWasToEnableProtection),
                coroutineScope
            )
        }
    }

    /**
     * This overload takes a Boolean and the one below takes a ProtectionType; each method
     * reference picks its overload from the success type its use case yields.
     */
    private fun handleRequestToChangeProtection(requestWasToEnableProtection: Boolean) {
        _state.value = ScreenState.Render(ActivityHomeChildScreenState.ShowUserProtection(requestWasToEnableProtection))
    }

    fun initiateRecalibration() {
        App.sharedPreferencesManager.currentProfile?.let {
            petitionRecalibration.execute(
                { result -> result.either(::handleFailure, ::handlePetitionCalibration) },
                PetitionRecalibration.Params(it),
                coroutineScope
            )
        }
    }

    /**
     * The returned profile is ignored; only the fact that the petition succeeded is rendered.
     */
    fun handlePetitionCalibration(profile: Profile) {
        _state.value = ScreenState.Render(ActivityHomeChildScreenState.PetitionCalibrationSent)
    }

    fun initiateLogout() {
        App.sharedPreferencesManager.currentProfile?.let {
            petitionLogout.execute(
                { result -> result.either(::handleFailure, ::handlePetitionLogout) },
                PetitionLogout.Params(it),
                coroutineScope
            )
        }
    }

    /**
     * As with recalibration, the profile argument only satisfies the callback's type.
     */
    fun handlePetitionLogout(profile: Profile) {
        _state.value = ScreenState.Render(ActivityHomeChildScreenState.PetitionLogoutSent)
    }

    /**
     * Loading goes to childProtection rather than state, so this fetch's progress is shown apart
     * from request outcomes.
     */
    fun protection() {
        _childProtection.value = ScreenState.Loading
        getProtection.execute(
            { result -> result.either(::handleFailure, ::handleRequestToChangeProtection) },
            Unit,
            coroutineScope
        )
    }

    /**
     * Example: SILENT renders the same full-protection state as FULL. The when has no else branch,
     * so a new ProtectionType value needs its own branch here.
     */
    private fun handleRequestToChangeProtection(protectionType: ProtectionType) {
        _childProtection.value = ScreenState.Render(
            when (protectionType) {
                ProtectionType.FULL, ProtectionType.SILENT -> ChildProtectionState.RenderProtectionFull
                ProtectionType.NONE -> ChildProtectionState.RenderProtectionNone
                ProtectionType.TIME -> ChildProtectionState.RenderProtectionTime
            }
        )
    }

    // The loading state lasts until the edit answers: a failure goes to failure, a success
    // renders the user data.
    fun putProtection(protectionType: ProtectionType, profile: Profile? = App.currentProfile) {
        // With a null profile, nothing is sent and no loading state is set.
        profile?.let {
            profileEdit.execute(
                { result -> result.either(::handleFailure) { _state.value = ScreenState.Render(ActivityHomeChildScreenState.ShowUserData) } },
                EditProfile.Params(
                    App.currentUserAccount.code, profile,
                    protection = Field(protectionType.code, protectionType.name)
                ), coroutineScope
            )

            // Set after the edit has been started rather than before it.
            _state.value = ScreenState.Loading
        }
    }

    fun finishLendingDevice() {
        _state.value = ScreenState.Loading
        // The device's characteristics are sent as simple JSON with the finish request.
        lendDeviceEnded.execute(
            { result -> result.either(::handleFailure, ::handleDeviceLendingEnded) },
            LendDeviceFinish.Params(deviceInfo = DeviceCharacteristics.load().simpleJSON),
            coroutineScope
        )
    }

    fun handleDeviceLendingEnded(unit: Unit) {
        _state.value = ScreenState.Render(ActivityHomeChildScreenState.LendingEnded)
    }

    /**
     * Only sets the loading state; no use case is run from here.
     */
    fun logout() {
        _state.value = ScreenState.Loading
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels coroutines still running in coroutineScope, so pending use cases stop once the
        // ViewModel is cleared.
        job.cancel()
    }
}
