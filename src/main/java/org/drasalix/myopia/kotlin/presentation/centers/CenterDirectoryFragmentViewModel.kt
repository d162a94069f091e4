package org.drasalix.myopia.kotlin.presentation.centers

import android.location.Location
import android.util.Log

import androidx.annotation.VisibleForTesting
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
import org.drasalix.myopia.kotlin.core.extensions.LocationExtensions
import org.drasalix.myopia.kotlin.core.extensions.isEmpty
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

class CenterDirectoryFragmentViewModel(private val obtainCenters: ObtainCenters, private val obtainCenter: ObtainCenter, private val addCenter: AddCenter, private val disconnectCenter: DisconnectCenter, private val userAccess: UserAccess, private val acceptTerms: AcceptTerms): BaseViewModel() {
    /**
     * The state holder to publish and program to visual components
     */
    private val _state = MutableLiveData<ScreenState<CenterScreenState>>()
    private val vmTAG = "CenterDirectoryFragmentVM"
    private var job: CompletableJob = Job()
    /**
     * All use cases share this one job or a child of it, which is what lets onCleared cancel them
     * together.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    private var searchJob: Job = Job(job)
    /**
     * Used to notify the view about the state of this vm
     */
    val state: LiveData<ScreenState<CenterScreenState>>
        get() = _state

    private var isLocationSearch: Boolean = true

    /**
     * Called to observe a session
     */
    fun session() {
        //this explicitly send the state of loading
        _state.value = ScreenState.Loading
        userAccess.execute({ it.either(::handleFailure, ::handleSession) }, UserAccess.Params(), coroutineScope)
    }
    /**
     * Called after a session has been obtained with success
     */
    @VisibleForTesting
    internal fun handleSession(userAccount: UserAccount) {
        _state.value = ScreenState.Render(CenterScreenState.OnSession(userAccount))
    }
    /**
     * Searches centers by query or by location
     * @param query is the String to use as a query
     * @param location is the Location to use as a query
     * @param radius filter by radius distance
     * @param profile filter by profile
     * @param showLoader whether the loading state is published before searching
     * @see Profile
     * @see Location
     */
    fun search(query: String? = null, location: Location = LocationExtensions.empty(), radius: Int? = null, profile: Profile, showLoader: Boolean = true) {
        if (showLoader) {
            //this explicitly send the state of loading
            _state.value = ScreenState.Loading
        }
        // Read later by handleCenters, so only the latest search is kept running. A query wins
        // over a location: only a blank query with a non-empty location counts as a location
        // search.
        isLocationSearch = query.isNullOrEmpty() && !location.isEmpty()
        searchJob.cancel()
        searchJob = Job(job)
        // Coordinates are always sent as strings, even for the default empty location, whose
        // values are passed as they are.
        obtainCenters.execute({ it.either(::handleFailure, ::handleCenters) }, ObtainCenters.Params(query, location.latitude.toString(), location.longitude.toString(), radius, profile), CoroutineScope(Dispatchers.IO + searchJob))
    }
    /**
     * Called after a getCenters has been executed with success
     */
    fun handleCenters(list: List<Center>) {
        _state.value = ScreenState.Render(CenterScreenState.ShowSearchResults(list, isLocationSearch))
    }

    /**
     * Called when a center must be obtained, from the cached list or remotely
     */
    fun getCenter(center: Center) {
        //this explicitly send the state of loading
        _state.value = ScreenState.Loading

        // The cached list is checked first, and a match skips the remote call. handleGetCenter
        // returns Unit, which is non-null, so the Elvis fallback runs only when no cached center
        // has the same code.
        App.currentCenterList.firstOrNull { it.code == center.code }?.run {
            handleGetCenter(this)
        } ?: obtainCenter.execute({ it.either(::handleFailure, ::handleGetCenter) }, ObtainCenter.Params(center.code), coroutineScope)
    }
    /**
     * change the state regarding to the Center DTO
     * @param center represents the current found center to get
     */
    @VisibleForTesting
    internal fun handleGetCenter(center: Center) {
        _state.value = ScreenState.Render(CenterScreenState.OnGetCenterSuccess(center))
    }

    /**
     * Called when a disconnect center must be triggered
     */
    fun disconnectCenter(center: Center, profileCode: Int) {
        //this explicitly send the state of loading
        _state.value = ScreenState.Loading
        val user = App.sharedPreferencesManager.userDataAccount
        // With no stored account, the user code falls back to 0 rather than aborting.
        disconnectCenter.execute({ it.either(::handleFailure, ::handleDisconnectCenter) }, DisconnectCenter.Params(user?.code ?: 0, profileCode, center), coroutineScope)
    }
    /**
     * change the state regarding to the Center DTO
     * @param center represents the disconnected center
     */
    @VisibleForTesting
    internal fun handleDisconnectCenter(center: Center) {
        _state.value = ScreenState.Render(CenterScreenState.OnCenterDisconnected(center))
    }

    /**
     * Called when a connect center must be triggered
     */
    fun connectCenter(center: Center, profileCode: Int) {
        //this explicitly send the state of loading
        _state.value = ScreenState.Loading
        val user = App.sharedPreferencesManager.userDataAccount
        // Same fallback as disconnect: a missing stored account sends user code 0.
        addCenter.execute({ it.either(::handleFailure, ::handleAskCenter) }, AddCenter.Params(user?.code ?: 0, profileCode, center), coroutineScope)
    }
    /**
     * Publishes the connected center state
     * @param center represents the connected center DTO
     */
    @VisibleForTesting
    internal fun handleAskCenter(center: Center) {
        _state.value = ScreenState.Render(CenterScreenState.OnCenterConnected(center))
    }

    fun acceptTerms(termsList: List<Term>) {
        // An empty list does nothing: no loading state, no request and no callback.
        if (termsList.isNotEmpty()) {
            val jsonArray = JSONArray()
            termsList.forEach {
                val json = JSONObject()
                json.put("id", it.id.toString())
                // Every listed term is sent with the same status, "1".
                json.put("status", "1")
                jsonArray.put(json)
            }
            acceptTerms.execute({ it.either(::handleFailure, ::handleAcceptTerms) }, AcceptTerms.Params(jsonArray, JSONArray(), "0", App.currentUserAccount.code), coroutineScope)
        }
    }

    /**
     * Success only logs and leaves the screen state unchanged, so the view is not told that the
     * terms were accepted.
     */
    internal fun handleAcceptTerms(nothing: Unit) {
        Log.i(vmTAG, "Center terms accepted from connection")
    }

    /**
     * Cancels any coroutine
     */
    override fun onCleared() {
        super.onCleared()
        // Cancelling the parent job stops every pending use case launched in coroutineScope. The
        // job is never recreated, so calls made after this point do not run.
        job.cancel()
    }
}
