/*
 * Uploads reading-glasses refractions and loads earlier eye checks for a profile, publishing each
 * outcome as a ScreenState through one LiveData. Every request passes a callback and the shared
 * coroutineScope to a use case's execute, and the callback splits the Either into an error handler
 * and a success handler. Loads emit Loading first, then a Render of the matching
 * RefractionScreenState. Uploads are counted in pendingUploads so that one finished state follows
 * a whole batch.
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

class ReadingGlassesFragmentViewModel(private val setVisualCheckUC: SetVisualCheck,
                                      private val getVisualChecksUC: GetVisualChecks) : BaseViewModel() {
    val state: LiveData<ScreenState<RefractionScreenState>>
        get() = _state
    internal val _state = MutableLiveData<ScreenState<RefractionScreenState>>()
    /**
     * Parent job of coroutineScope; cancelling it in onCleared stops work still running in that
     * scope.
     */
    private var job: CompletableJob = Job()
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Successful uploads still awaited in the current batch; each setReadingGlasses call resets
     * it.
     */
    private var pendingUploads = 0

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    fun setReadingGlasses(profileCode: Int, refractionList: List<Refraction>) {
        // For 3 refractions the counter starts at 3 and the third success takes it to 0. An empty
        // list sets it to 0 and sends nothing, so no state is rendered.
        pendingUploads = refractionList.size
        for (refraction in refractionList) {
            setVisualCheckUC.execute({
                it.either(::handleUploadRefractionError, ::handleReadingGlassesUploaded)
            }, SetVisualCheck.Params(profileCode, refraction), coroutineScope)
        }
    }

    internal fun handleReadingGlassesUploaded(params: SetVisualCheck.Params) {
        // The finished event and state come once every entry of the batch has been stored.
        if (--pendingUploads == 0) {
            App.firebaseAnalytics?.logEvent("reading_glasses_finished", Bundle())
            _state.value = ScreenState.Render(RefractionScreenState.OnRefractionUploadedToServer)
        }
    }

    /**
     * A failure renders the error but does not count down pendingUploads, so that batch never
     * reaches the finished state.
     */
    internal fun handleUploadRefractionError(failure: Failure) {
        _state.value = ScreenState.Render(RefractionScreenState.UploadedRefractionError)
    }

    fun getLastClinicalRefraction(profileId: Int) {
        _state.value = ScreenState.Loading
        // Renders whatever list comes back, empty included, with no fallback query.
        getVisualChecksUC.execute({
            it.either(
                ::handleFailure,
                { list: List<Refraction> ->
                    _state.value = ScreenState.Render(RefractionScreenState.OnClinicalRefractionLoadedFromServer(list))
                }
            )
        }, GetVisualChecks.Params(profileId, "myopia", "clinical", 2), coroutineScope)
    }

    fun getReadingGlassesRefractions(profileId: Int, type: String, numOfChecks: Int) {
        _state.value = ScreenState.Loading
        getVisualChecksUC.execute({
            it.either(
                ::handleFailure,
                { list: List<Refraction> ->
                    when (type) {
                        "home_alone" -> {
                            // An empty home_alone result re-enters this method with
                            // home_with_doctor, which emits Loading again and renders the doctor
                            // state even if that list is also empty.
                            if (list.isEmpty()) {
                                // No checks done alone, fall back to checks done with a doctor
                                getReadingGlassesRefractions(profileId, "home_with_doctor", numOfChecks)
                            } else {
                                _state.value =
                                    ScreenState.Render(RefractionScreenState.OnReadingGlassesRefractionsLoadedFromServer(list))
                            }
                        }
                        "home_with_doctor" -> _state.value =
                            ScreenState.Render(RefractionScreenState.OnDoctorRefractionsLoadedFromServer(list))
                    }
                }
            )
        }, GetVisualChecks.Params(profileId, "presbyopia", type, numOfChecks), coroutineScope)
    }
}
