/*
 * View model for a benefits center dialog: it searches centers near a location, connects a center
 * to a profile, accepts terms and loads one center through injected use cases. Requests run on a
 * scope built from the IO dispatcher plus one shared Job. Each result goes through either, with
 * failures sent to handleFailure and successes to private handlers that publish a ScreenState on
 * state. handleCenters reads the location stored by search, so search must have stored one before
 * results arrive. onCleared cancels the shared Job.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs.benefits

import android.location.Location
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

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
import org.drasalix.myopia.kotlin.domain.uc.center.AddCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenters
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.presentation.centers.CenterScreenState

class BenefitsCenterFragmentViewModel(
    private val obtainCenters: ObtainCenters,
    private val addCenter: AddCenter,
    private val acceptTerms: AcceptTerms,
    private val obtainCenter: ObtainCenter,
) : BaseViewModel() {

    /**
     * Set only by search and read by handleCenters; reading it before any search with a non-null
     * location throws UninitializedPropertyAccessException.
     */
    private lateinit var currentLocation: Location

    private val _state = MutableLiveData<ScreenState<CenterScreenState>>()
    val state: LiveData<ScreenState<CenterScreenState>>
        get() = _state

    private val vmTAG = "CenterDirectoryFragmentVM"
    private val job = Job()
    /**
     * Tying the scope to job lets onCleared cancel every request launched here at once.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)
    private var isLocationSearch = true

    fun connectCenter(center: Center, profile: Profile) {
        _state.value = ScreenState.Loading
        // Falls back to 0 when no stored account data exists.
        val userAccountCode = App.sharedPreferencesManager.userDataAccount?.code ?: 0
        addCenter.execute({
            it.either(::handleFailure, ::handleAddCenter)
        }, AddCenter.Params(userAccountCode, profile.code, center), coroutineScope)
    }

    private fun handleAddCenter(center: Center) {
        _state.value = ScreenState.Render(CenterScreenState.OnCenterConnected(center))
    }

    fun search(query: String? = null, location: Location?, radius: Int? = null, profile: Profile, showLoader:Boolean = true) {
        // A null location does nothing: no loader and no request.
        location?.let {
            // Passing false keeps the current screen while results reload.
            if (showLoader) _state.value = ScreenState.Loading
            // True for both a null query and "", so only a non-empty query counts as a text
            // search.
            isLocationSearch = query.isNullOrEmpty()
            currentLocation = location
            obtainCenters.execute(
                {it.either(::handleFailure, ::handleCenters)},
                ObtainCenters.Params(
                    query, location.latitude.toString(), location.longitude.toString(), radius, profile
                ),
                coroutineScope
            )
        }
    }

    private fun handleCenters(list: List<Center>){
        _state.value = ScreenState.Render(CenterScreenState.ShowSearchResultsBenefits(list, currentLocation))
    }

    fun acceptTerms(termsList: List<Term>) {
        // An empty list sends no request.
        if (termsList.isNotEmpty()) {
            val termsJsonArray = JSONArray()
            for (term in termsList) {
                // Each term becomes an object whose fields are both strings, e.g. id 7 gives
                // {"id":"7","status":"1"}.
                val jsonObject = JSONObject()
                jsonObject.put("id", term.id.toString())
                jsonObject.put("status", "1")
                termsJsonArray.put(jsonObject)
            }
            // The second argument is always an empty array here.
            acceptTerms.execute(
                {
                    it.either(::handleFailure, ::handleAcceptTerms)
                },
                AcceptTerms.Params(termsJsonArray, JSONArray(), "0", App.currentUserAccount.code),
                coroutineScope)
        }
    }

    /**
     * Success is only logged; state is not changed.
     */
    private fun handleAcceptTerms(void: Unit) {
        Log.i(vmTAG, "Center terms accepted from connection")
    }

    fun getCenter(centerCode: Int) {
        // Use the cached center when available, otherwise fetch it
        App.currentCenterList.find { it.code == centerCode }?.let {
            // A cached match renders at once, with no request.
            handleCenterGetCenter(it)
        } ?: kotlin.run {
            // On a cache miss the center is fetched, and success takes the same handler as a cache
            // hit.
            obtainCenter.execute({it.either(::handleFailure, ::handleCenterGetCenter)}, ObtainCenter.Params(centerCode), coroutineScope)
        }
    }

    private fun handleCenterGetCenter(center: Center) {
        _state.value = ScreenState.Render(CenterScreenState.OnGetCenterSuccess(center))
    }

    override fun onCleared() {
        // Calls the base class before cancelling the shared Job.
        super.onCleared()
        job.cancel()
    }
}
