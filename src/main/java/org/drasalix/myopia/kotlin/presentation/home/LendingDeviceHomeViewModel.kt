/*
 * Drives the lending-device home screen by running two use cases and turning their results into
 * LiveData screen states. Each public call first posts Loading, then hands a use case the shared
 * coroutine scope together with a callback. The callback's Either result goes either to
 * handleFailure or to a handler that posts Render. The job behind that scope is cancelled when the
 * ViewModel is cleared.
 */
package org.drasalix.myopia.kotlin.presentation.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProtection
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceEnded

class LendingDeviceHomeViewModel(
    private val getProtection: GetProtection,
    private val lendDeviceEnded: LendDeviceEnded
) : BaseViewModel(), KoinComponent {

    private val _stateLendingDevice: MutableLiveData<ScreenState<ActivityLendingDeviceHomeScreenState>> = MutableLiveData()
    val stateLendingDevice: LiveData<ScreenState<ActivityLendingDeviceHomeScreenState>>
        get() = _stateLendingDevice

    private val _childProtection: MutableLiveData<ScreenState<ChildProtectionState>> = MutableLiveData()
    val childProtection: LiveData<ScreenState<ChildProtectionState>>
        get() = _childProtection

    /**
     * Parent job of coroutineScope; cancelling it in onCleared cancels the scope that is handed to
     * both use cases.
     */
    private var job: CompletableJob = Job()

    // Coroutine's background context
    private var coroutineScope = CoroutineScope(Dispatchers.Default + job)

    fun lendDeviceEnded() {
        _stateLendingDevice.value = ScreenState.Loading
        lendDeviceEnded.execute(
            { it.either(::handleFailure, ::handleDeviceLendingEnded) },
            LendDeviceEnded.Params(DeviceCharacteristics.load().simpleJSON),
            coroutineScope
        )
    }

    /**
     * The Unit result carries no data; reaching this handler alone means lending ended.
     */
    private fun handleDeviceLendingEnded(unit: Unit) {
        _stateLendingDevice.value = ScreenState.Render(ActivityLendingDeviceHomeScreenState.LendingEnded)
    }

    fun protection() {
        _childProtection.value = ScreenState.Loading
        getProtection.execute({ it.either(::handleFailure, ::handleProtection) }, Unit, coroutineScope)
    }

    /**
     * FULL and SILENT map to the same full-protection render, so the observer cannot tell them
     * apart; TIME and NONE each have their own state.
     */
    private fun handleProtection(protectionType: ProtectionType) {
        _childProtection.value =
                when (protectionType) {
                    ProtectionType.FULL, ProtectionType.SILENT -> ScreenState.Render(ChildProtectionState.RenderProtectionFull)
                    ProtectionType.TIME -> ScreenState.Render(ChildProtectionState.RenderProtectionTime)
                    ProtectionType.NONE -> ScreenState.Render(ChildProtectionState.RenderProtectionNone)
                }
    }

    /**
     * Only posts Loading; no use case runs here, so the state stays Loading until another call
     * changes it.
     */
    fun logout() {
        _stateLendingDevice.value = ScreenState.Loading
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
