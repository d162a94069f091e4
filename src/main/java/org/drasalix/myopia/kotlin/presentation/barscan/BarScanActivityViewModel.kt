/*
 * Runs the bar-scan screen's use cases on one coroutine scope and publishes their outcomes as
 * LiveData screen states. Each request passes a callback to a use case's execute, and its Either
 * result goes to handleFailure or to a handler that emits a Render state. The profile flow chains
 * two use cases: getFullProfile keeps the code and device info, the fetched account is searched
 * for that code, and selectProfile then runs with the stored user's code before a broadcast and
 * ProfileSelected follow. The job ties that scope to the ViewModel and is cancelled in onCleared.
 */
package org.drasalix.myopia.kotlin.presentation.barscan

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.domain.models.IntentBroadcast
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.AssignSupervisor
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess

class BarScanActivityViewModel(
    private val assignSupervisor: AssignSupervisor,
    private val selectProfile: SelectProfile,
    private val getUserAccess: UserAccess,
    private val professionalConfiguration: GetProfessionalConfiguration,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager
) : BaseViewModel(), KoinComponent
{
    internal val _state : MutableLiveData<ScreenState<BarScanActivityScreenState>> = MutableLiveData()
    val state : LiveData<ScreenState<BarScanActivityScreenState>> get() = _state

    private val _broadcast : MutableLiveData<IntentBroadcast> = MutableLiveData()
    val broadcast : LiveData<IntentBroadcast> get() = _broadcast

    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)

    // These keep the getFullProfile arguments until its callback runs; a second call before the
    // first result arrives replaces them, so the earlier result is matched against the newer code.
    private var profilecode = 0
    private var deviceInfo = String.empty()
    fun setAccount(userAccount : UserAccount) {
        // handleFullProfile reads this value back, and when it is null no profile gets selected.
        serverSharedPreferencesManager.userDataAccount = userAccount
    }

    fun setSupervisor(childHash : String) {
        _state.value = ScreenState.Loading
        assignSupervisor.execute(
            {
                // The success value is not used; any success emits SupervisorAssigned.
                it.either(::handleFailure) {
                    _state.value = ScreenState.Render(BarScanActivityScreenState.SupervisorAssigned)
                }
            },
            AssignSupervisor.Params(childHash),
            coroutineScope
        )
    }

    fun getFullProfile(profileCode : Int, deviceInfo: String)
    {
        this.profilecode = profileCode
        this.deviceInfo = deviceInfo
        _state.value = ScreenState.Loading
        getUserAccess.execute({
                                  it.either (::handleFailure, ::handleFullProfile)
                              }, UserAccess.Params(), coroutineScope)
    }

    // Selects the profile whose code matches the requested one, if the stored user is available
    internal fun handleFullProfile(account: org.drasalix.myopia.kotlin.domain.models.UserAccount) {
        // With account codes 3 and 7 and profilecode 7, the second entry is picked, and the first
        // match wins if codes repeat. With no match, nothing further happens and the state stays
        // at the Loading set by getFullProfile.
        val profile = account.accounts.firstOrNull() { this.profilecode == it.code}

        profile?.let {
            val user = serverSharedPreferencesManager.userDataAccount

            user?.let { user ->
                _state.value = ScreenState.Loading
                // The user code comes from the stored account, not the account just fetched, and
                // the device info is the one kept by getFullProfile.
                selectProfile.execute(
                    {it.either(::handleFailure,
                           ::handleSelectProfile)},
                    SelectProfile.Params(user.code, profile, deviceInfo, false),
                    coroutineScope)

            }

        }
    }

    internal fun handleSelectProfile(returnParams: SelectProfile.ReturnParams) {
        // The broadcast is posted before the Render state, on a separate LiveData.
        _broadcast.value = IntentBroadcast(Intent("broadcast_change_profile"))
        _state.value = ScreenState.Render(BarScanActivityScreenState.ProfileSelected)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job cancels the scope handed to every use case, so coroutines started in
        // it stop when the ViewModel is cleared.
        job.cancel()
    }

    fun getProfileConfiguration(accountCode: Int?, currentProfile: Int) {
        // Only currentProfile is sent, and no Loading state is set first, so the previous state
        // stays until the result arrives.
        professionalConfiguration.execute({
                                              it.either(::handleFailure, ::handleProfileConfiguration)
                                          },
            GetProfessionalConfiguration.Params(currentProfile),
            coroutineScope)
    }

    internal fun handleProfileConfiguration(professionalConfiguration: ProfessionalConfiguration) {
        _state.value =
            ScreenState.Render(BarScanActivityScreenState.ShowConfiguration(professionalConfiguration))
    }
}
