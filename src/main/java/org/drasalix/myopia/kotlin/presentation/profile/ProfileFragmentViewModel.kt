/*
 * Drives the profile screen by running use cases on a job-backed coroutine scope. Each result is
 * split by either into a failure handler or a success handler, and the success handler posts a
 * ProfileFragmentScreenState wrapped in ScreenState.Render to state. QR payloads are built at once
 * and posted to hash instead. The profile given to requestTodayHabitsData is kept, so both of its
 * handlers can write chart data into it. onCleared cancels the job behind every request.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UriActions
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileData
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess
import org.drasalix.myopia.kotlin.presentation.qr.QRState

class ProfileFragmentViewModel(
    private val userAccess: UserAccess,
    private val userData: GetProfileData,
    private val profileEdit: EditProfile,
    private val serverSharedPreferencesManager: ServerSharedPreferencesManager
) : BaseViewModel() {

    /**
     * Set only by requestTodayHabitsData, and read by both habits handlers, so that call must run
     * before either handler or the lateinit access fails.
     */
    private lateinit var profile: Profile
    private val _stateFragment = MutableLiveData<ScreenState<ProfileFragmentScreenState>>()
    private val _hash = MutableLiveData<ScreenState<QRState>> ()

    /**
     * Parent of coroutineScope; every use case here runs on that scope, so cancelling this job in
     * onCleared cancels them all.
     */
    private val job: CompletableJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)

    val state: LiveData<ScreenState<ProfileFragmentScreenState>>
        get() = _stateFragment


    val hash: LiveData<ScreenState<QRState>>
        get() = _hash


    fun session(){
        _stateFragment.value =ScreenState.Loading
        // Success goes to handleSession; failure goes to the inherited handleFailure.
        this.userAccess.execute({ user -> user.either(::handleFailure, ::handleSession)}, UserAccess.Params(), coroutineScope)
    }

    private fun handleSession(userAccount: UserAccount) {
        _stateFragment.value = ScreenState.Render(ProfileFragmentScreenState.GetSession(userAccount))
    }

    /**
     * The profile is stored before the early return, so a nonzero timeData still replaces it. Only
     * a value of 0 reaches the request, so Params always carry 0.
     */
    fun requestTodayHabitsData(profile: Profile, timeData: Int = 0) {
        _stateFragment.value = ScreenState.Loading
        this.profile = profile
        if (timeData != 0) return
        userData.execute(
            { it.either(::handleFailureHabits, ::handleTodayHabitsData) },
            GetProfileData.Params(
                this.profile.code,
                timeData
            ),
            coroutineScope
        )
    }

    private fun handleFailureHabits(failure: Failure){
        // Fallback: chart data stored for the parent profile
        val userDataCompare = serverSharedPreferencesManager.userDataAccount
        // Takes chart data from the first stored account flagged as parent; the result is null
        // when nothing is stored, there are no accounts or none is a parent.
        val dataOld = userDataCompare?.accounts?.find { it.isParentProfile }?.chartData
        Log.d("fallo", failure.toString())
        // Only the no-data failure uses the fallback. If dataOld is also null, chartData is
        // cleared and no new state is posted, so the last posted state stays Loading.
        if(failure == GetProfileData.NoProfileData){
            this.profile.chartData = dataOld
            if(dataOld!= null){
                _stateFragment.value = ScreenState.Render(
                    ProfileFragmentScreenState.OnTodayHabitsDataReceived(
                        dataOld
                    )
                )
            }
        }else {
            handleFailure(failure)
        }
    }

    private fun handleTodayHabitsData(archiveData: ArchiveData) {
        // Cached on the stored profile so it matches the chart the screen is about to show.
        this.profile.chartData = archiveData
        _stateFragment.value = ScreenState.Render(ProfileFragmentScreenState.OnTodayHabitsDataReceived(archiveData))
    }

    fun putProtection(accountCode: Int, profile: Profile, protectionType: Long, lastThreeWayPos: Int) {
        profileEdit.execute(
            { result ->
                result.either(
                    {
                        // Report the failure with the previous three-way position
                        _stateFragment.value = ScreenState.Render(ProfileFragmentScreenState.ErrorUpdatingThreeWay(lastThreeWayPos))
                    },
                    ::handleProfileResult
                )
            },
            EditProfile.Params(
                accountCode = accountCode,
                profile = profile,
                protection = Field(protectionType)
            ),
            coroutineScope
        )
    }

    fun putTimeLimit(accountCode: Int, profile: Profile, timeLimit: String) {
        this.profileEdit.execute(
            { it.either(::handleFailure, ::handleProfileResult) },
            EditProfile.Params(
                accountCode = accountCode,
                profile = profile,
                timeLimit = timeLimit
                ),
            coroutineScope
        )
    }

    fun buildChildHash(userCode: Int, userSecret: String, timeStart: Long, timeEnd: Long, profileCode: Int) {
        // Fields are joined with dots in this order: userCode 12, userSecret "s", profileCode 3,
        // timeStart 100 and timeEnd 200 give "12.s.3.100.200".
        val hash = "$userCode.$userSecret.$profileCode.$timeStart.$timeEnd"
        _hash.value = ScreenState.Render(QRState.ShowQRChild(hash))
    }

    fun buildSupervisorChildHash(uri: String, childHash: String, timeStart: Long, timeEnd: Long) {
        val appUriHash = "$uri://${UriActions.ADD_PROFILE.action}/$childHash/$timeStart/$timeEnd"
        _hash.value = ScreenState.Render(QRState.ShowQRAttachSupervisor(appUriHash))
    }

    /**
     * Success path shared by putProtection and putTimeLimit.
     */
    private fun handleProfileResult(profile: Profile) {
        _stateFragment.value = ScreenState.Render(ProfileFragmentScreenState.OnProfileEdited(profile))
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the scope after the base cleanup, so requests still pending when the screen goes
        // away are stopped.
        job.cancel()
    }
}
