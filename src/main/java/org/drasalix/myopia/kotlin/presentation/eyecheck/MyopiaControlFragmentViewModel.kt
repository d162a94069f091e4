/*
 * The view model loads myopia refraction checks and uploads new ones through two use cases,
 * publishing Loading and Render states through a read-only LiveData. Every use case call runs on
 * one IO scope built on a shared Job, which onCleared cancels. Uploads share a counter that
 * setMyopiaRefractions fills and success callbacks count down, so only the last success emits the
 * finished state.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Refraction
import org.drasalix.myopia.kotlin.domain.uc.profile.GetVisualChecks
import org.drasalix.myopia.kotlin.domain.uc.profile.SetVisualCheck

class MyopiaControlFragmentViewModel(private val setVisualCheckUC: SetVisualCheck,
                                     private val getVisualChecksUC: GetVisualChecks) : BaseViewModel() {

    private val _state = MutableLiveData<ScreenState<RefractionScreenState>>()
    private var job = Job()
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Number of uploads not yet confirmed; with an empty list it stays zero, no callback runs, and
     * no state is emitted.
     */
    private var pendingUploads = 0
    val state: LiveData<ScreenState<RefractionScreenState>>
        get() = _state

    fun setMyopiaRefractions(profileCode: Int, refractionList: List<Refraction>) {
        // Set before any upload starts so that each success counts down from the full batch; for
        // example, three refractions need three successes to reach zero.
        pendingUploads = refractionList.size
        for (refraction in refractionList)
            setVisualCheckUC.execute(
                { it.either(::handleUploadRefractionError, ::handleRefractionUploaded) },
                SetVisualCheck.Params(profileCode, refraction),
                coroutineScope)
    }

    // The check ends once every refraction has been uploaded without error
    private fun handleRefractionUploaded(params: SetVisualCheck.Params){
        // Failures leave this count untouched, so once one upload in a batch fails, the finished
        // state is not emitted for that batch.
        pendingUploads--
        if(pendingUploads == 0){
            App.firebaseAnalytics?.logEvent("myopia_control_finished", Bundle())
            _state.value = ScreenState.Render(RefractionScreenState.OnRefractionUploadedToServer)
        }
    }

    private fun handleUploadRefractionError(failure: Failure){
        _state.value = ScreenState.Render(RefractionScreenState.UploadedRefractionError)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the Job stops in-flight use case work from all three public methods, because
        // they share this scope.
        job.cancel()
    }

    fun getLastClinicalRefraction(profileId: Int) {
        _state.value = ScreenState.Loading
        getVisualChecksUC.execute(
            { result ->
                result.either(::handleFailure) {
                    _state.value = ScreenState.Render(RefractionScreenState.OnClinicalRefractionLoadedFromServer(it))
                }
            },
            GetVisualChecks.Params(profileId, "myopia", "clinical", 2),
            coroutineScope
        )
    }

    fun getMyopiaRefractions(profileId: Int, type: String, numOfChecks: Int) {
        _state.value = ScreenState.Loading
        getVisualChecksUC.execute(
            {
                it.either(::handleFailure) { refractionList: List<Refraction> ->
                    // Falls back to doctor-assisted checks when there are no self-made ones
                    if(type == "home_alone" && refractionList.isEmpty())
                        // The retry uses home_with_doctor, so it cannot fall back again, and its
                        // result renders even when empty.
                        getMyopiaRefractions(profileId, "home_with_doctor", numOfChecks)
                    else if(type == "home_alone" || type == "home_with_doctor") {
                        _state.value = ScreenState.Render(RefractionScreenState.OnHomeAloneRefractionsLoadedFromServer(refractionList))
                    }
                }
            },
            GetVisualChecks.Params(profileId, "myopia", type, numOfChecks),
            coroutineScope
        )
    }
}
