/*
 * Drives the center directory screen by running a use case for each user action and publishing its
 * outcome through state. Session, search, connect and disconnect first set Loading, then run their
 * use case on an IO scope under the shared parent job. Success becomes a Render of the matching
 * CenterScreenState, and failure goes to handleFailure. Searches run under their own child job,
 * which is replaced on every call, so a newer search cancels a pending one. onCleared cancels the
 * parent job, which also stops the current search.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Term
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.center.AddCenter
import org.drasalix.myopia.kotlin.domain.uc.center.DisconnectCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenters
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess

class CenterDirectoryFragmentViewModel(
    private val obtainCenters: ObtainCenters,
    private val obtainCenter: ObtainCenter,
    private val addCenter: AddCenter,
    private val disconnectCenter: DisconnectCenter,
    private val userAccess: UserAccess,
    private val acceptTerms: AcceptTerms
) : BaseViewModel() {
    private val vmTAG = "CenterDirectoryFragmentVM"
    private var job: CompletableJob = Job()
    /**
     * Every use case runs in this scope or in one whose job is a child of job, so cancelling job
     * in onCleared stops pending calls after the screen is gone.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Created as a child of job, so cancelling job in onCleared also stops a running search.
     */
    private var searchJob: Job = Job(job)

    //
    //  LiveData
    //
    private val _state: MutableLiveData<ScreenState<CenterScreenState>> = MutableLiveData()
    /**
     * Read-only view of _state for observers; only this class writes it.
     */
    val state: LiveData<ScreenState<CenterScreenState>>
        get() = _state

    //
    //  Vars
    //
    private var centerReturn = Center.empty()
    /**
     * Set by search and read later by handleCenters, so each result is tagged with the kind of
     * search that produced it.
     */
    private var isLocationSearch = true

    fun session() {
        _state.value = ScreenState.Loading
        userAccess.execute({ it.either(::handleFailure, ::handleSession) }, UserAccess.Params(), coroutineScope)
    }

    private fun handleSession(userAccount: UserAccount) =
        _state.setValue(ScreenState.Render(CenterScreenState.OnSession(userAccount)))

    fun search(
        s: String? = null,
        lat: String? = null,
        lng: String? = null,
        radius: Int? = null,
        profile: Profile,
        showLoader: Boolean = true
    ) {
        // Passing showLoader = false refreshes the results without first showing Loading.
        if (showLoader) _state.value = ScreenState.Loading
        // A location search is one without text but with both coordinates
        isLocationSearch = s.isNullOrEmpty() && (lat.isNullOrEmpty().not() && lng.isNullOrEmpty().not())
        // handleCenters reads isLocationSearch when the result arrives, so the flag must be set
        // before this call starts. Only the latest search is kept running.
        searchJob.cancel()
        // A cancelled job cannot start new coroutines, so each search gets a fresh child of job.
        searchJob = Job(job)
        obtainCenters.execute(
            { it.either(::handleFailure, ::handleCenters) },
            ObtainCenters.Params(s, lat, lng, radius, profile),
            CoroutineScope(Dispatchers.IO + searchJob)
        )
    }

    /**
     * For example, s = null with lat "40.4" and lng "-3.7" renders ShowSearchResults(list, true).
     * The same coordinates with s = "eye" render false.
     */
    private fun handleCenters(list: List<Center>) =
        _state.setValue(ScreenState.Render(CenterScreenState.ShowSearchResults(list, isLocationSearch)))

    fun getCenter(centerCode: Int) {
        // A center already in App.currentCenterList renders at once, without Loading and without
        // calling obtainCenter.
        val center: Center? = App.currentCenterList.firstOrNull { it.code == centerCode }

        if (center != null) {
            handleCenterGetCenter(center)
            return
        }

        obtainCenter.execute(
            { it.either(::handleFailure, ::handleCenterGetCenter) },
            ObtainCenter.Params(centerCode),
            coroutineScope
        )
    }

    private fun handleCenterGetCenter(center: Center) =
        _state.setValue(ScreenState.Render(CenterScreenState.OnCenterObtained(center)))


    /**
     * The account code falls back to 0 when no user data is stored.
     */
    fun disconnectCenter(center: Center, profileCode: Int) {
        _state.value = ScreenState.Loading
        disconnectCenter.execute(
            { it.either(::handleFailure, ::handleDisconnectCenter) },
            DisconnectCenter.Params(
                App.sharedPreferencesManager.userDataAccount?.code ?: 0,
                profileCode, center
            ), coroutineScope
        )
    }

    private fun handleDisconnectCenter(center: Center) =
        _state.setValue(ScreenState.Render(CenterScreenState.OnCenterDisconnected(center)))

    /**
     * On success, OnCenterConnected carries the center returned by addCenter, not necessarily the
     * one passed in.
     */
    fun connectCenter(center: Center, profileCode: Int) {
        _state.value = ScreenState.Loading
        addCenter.execute(
            { it.either(::handleFailure, ::handleAskCenter) },
            AddCenter.Params(
                App.sharedPreferencesManager.userDataAccount?.code ?: 0,
                profileCode, center
            ), coroutineScope
        )
    }

    private fun handleAskCenter(center: Center) =
        _state.setValue(ScreenState.Render(CenterScreenState.OnCenterConnected(center)))

    fun acceptTerms(termsList: List<Term>) {
        // An empty list returns before any call and leaves state unchanged.
        if (termsList.isEmpty()) return
        // Each term becomes one accepted entry. Terms with ids 4 and 9 give
        // [{"id":"4","status":"1"},{"id":"9","status":"1"}].
        val jArray = JSONArray()
        termsList.forEach { term ->
            jArray.put(
                JSONObject()
                    .put("id", term.id.toString())
                    .put("status", "1")
            )
        }

        // Sends an empty finalities array and promotions "0", and takes the account code from
        // App.currentUserAccount rather than from shared preferences.
        acceptTerms.execute(
            { it.either(::handleFailure, ::handleAcceptTerms) },
            AcceptTerms.Params(
                terms = jArray,
                finalities = JSONArray(),
                promotions = "0",
                accountCode = App.currentUserAccount.code
            ), coroutineScope
        )
    }

    /**
     * Success is only logged; state is not changed, so observers see no update.
     */
    private fun handleAcceptTerms(nothing: Unit) {
        Log.i(vmTAG, "Center terms accepted from connection")
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the parent job also cancels coroutineScope and the current searchJob, which
        // are its children.
        job.cancel()
    }
}
