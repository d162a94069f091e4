/*
 * Drives the visual acuity screen: each public call hands a use case the shared IO-backed scope
 * and a callback that turns the Either result into a ScreenState on one LiveData, which getState
 * exposes. Loads emit Loading first. Uploads count their pending results so that success is
 * emitted once per batch.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CompletableJob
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

class VisualAcuityFragmentViewModel(
    private val setVisualCheckUC: SetVisualCheck,
    private val getVisualChecksUC: GetVisualChecks
) : BaseViewModel() {

    /**
     * Single stream for every load and upload; LiveData keeps only the latest value, so a late
     * callback can overwrite another request's state.
     */
    private val _state = MutableLiveData<ScreenState<VisualAcuityScreenState>>()
    /**
     * Parent of coroutineScope; onCleared cancels it, and with it the scope passed to every
     * use-case call.
     */
    private var job: CompletableJob = Job()
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Uploads in the current batch not yet reported as successful; only success callbacks
     * decrement it.
     */
    private var pendingUploads = 0

    fun getState(): LiveData<ScreenState<VisualAcuityScreenState>> {
        return _state
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Starts every upload at once after resetting the counter to the batch size; an empty list
     * sets it to 0 and emits no state.
     */
    fun setVisualAcuities(profileCode: Int, vaRefractionList: List<Refraction>) {
        pendingUploads = vaRefractionList.size
        vaRefractionList.forEach { refraction ->
            setVisualCheckUC.execute(
                { it.either(::handleUploadRefractionError, ::handleRefractionUploaded) },
                SetVisualCheck.Params(profileCode, refraction),
                coroutineScope
            )
        }
    }

    /**
     * Example: three refractions set the counter to 3, and successes take it to 2, 1, then 0, so
     * only the third emits success. Failures don't decrement it, so after an error this batch
     * never reaches 0.
     */
    private fun handleRefractionUploaded(params: SetVisualCheck.Params) {
        // Success and the analytics event come once every upload has finished without error.
        if (--pendingUploads == 0) {
            App.firebaseAnalytics?.logEvent("visual_acuity_finished", Bundle())
            _state.value = ScreenState.Render(VisualAcuityScreenState.OnResultsUploadSuccess)
        }
    }

    private fun handleUploadRefractionError(failure: Failure) {
        _state.value = ScreenState.Render(VisualAcuityScreenState.OnResultsUploadError)
    }

    /**
     * The fixed 2 fills the same Params slot where getVisualAcuityRefractions passes numOfChecks.
     */
    fun getLastClinicalRefraction(profileId: Int) {
        _state.value = ScreenState.Loading
        getVisualChecksUC.execute(
            { result ->
                result.either(::handleFailure) {
                    _state.value =
                        ScreenState.Render(VisualAcuityScreenState.OnClinicalRefractionLoadedFromServer(it))
                }
            },
            GetVisualChecks.Params(
                profileId,
                "myopia",
                "clinical",
                2
            ),
            coroutineScope
        )
    }

    /**
     * After a successful fetch, any type other than the two handled below leaves the state at
     * Loading.
     */
    fun getVisualAcuityRefractions(profileId: Int, type: String, numOfChecks: Int) {
        _state.value = ScreenState.Loading
        getVisualChecksUC.execute(
            {
                it.either(::handleFailure) { result ->
                    when (type) {
                        "home_alone" -> {
                            // No self-performed checks yet: fall back to doctor-assisted ones
                            if (result.isEmpty()) {
                                // Emits Loading again and keeps the same count; this recurses at
                                // most once because the doctor branch never recurses.
                                getVisualAcuityRefractions(profileId, "home_with_doctor", numOfChecks)
                            } else {
                                _state.value =
                                    ScreenState.Render(
                                        VisualAcuityScreenState.OnHomeAloneAcuityLoadedFromServer(
                                            result
                                        )
                                    )
                            }
                        }
                        "home_with_doctor" -> {
                            // Doctor-assisted results, even an empty list, reuse the home-alone
                            // state.
                            _state.value =
                                ScreenState.Render(VisualAcuityScreenState.OnHomeAloneAcuityLoadedFromServer(result))
                        }
                    }
                }
            },
            GetVisualChecks.Params(
                profileId,
                "visual_accuity",
                type,
                numOfChecks
            ),
            coroutineScope
        )
    }

}
