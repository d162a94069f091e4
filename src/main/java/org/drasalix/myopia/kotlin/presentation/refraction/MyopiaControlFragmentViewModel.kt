/*
 * Uploads myopia refractions and loads clinical or home-alone visual checks through two use cases,
 * publishing each outcome as a ScreenState on one LiveData. Every request is handed a scope built
 * from a single job on the IO dispatcher, and onCleared cancels that job. Loading is emitted
 * before each fetch but not before uploads.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Refraction
import org.drasalix.myopia.kotlin.domain.uc.profile.GetVisualChecks
import org.drasalix.myopia.kotlin.domain.uc.profile.SetVisualCheck

class MyopiaControlFragmentViewModel(private val setVisualCheckUC: SetVisualCheck,
                                     private val getVisualChecksUC: GetVisualChecks):
    BaseViewModel() {

    internal val _state : MutableLiveData<ScreenState<RefractionScreenState>> = MutableLiveData()

    val state: LiveData<ScreenState<RefractionScreenState>>
        get() = _state


    private var job: CompletableJob = Job()
    /**
     * Combines the IO dispatcher with the job so that cancelling the job in onCleared cancels
     * coroutines started in this scope.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    /**
     * Starts one upload per refraction, so the callbacks can fire once per list entry. An empty
     * list starts nothing and leaves the state unchanged.
     */
    fun setMyopiaRefractions(profileCode: Int, refractionList: List<Refraction>) {

        for(refraction in refractionList) {
            setVisualCheckUC.execute(
                {
                    setRefractionSuccess ->
                    setRefractionSuccess.either(::handleUploadRefractionError, ::handleRefractionUploaded)
                },
                SetVisualCheck.Params(profileCode, refraction),
                coroutineScope
            )
        }
    }

    internal fun handleRefractionUploaded(data: SetVisualCheck.Params) {
        // Only the entry with eye "os" renders success, so a list without an "os" entry never
        // reports completion. Every failure still renders an error.
        if(data.refraction.eye == "os")
            _state.value = ScreenState.Render(RefractionScreenState.OnRefractionUploadedToServer)
    }

    internal fun handleUploadRefractionError(failure: Failure) {
            _state.value = ScreenState.Render(RefractionScreenState.UploadedRefractionError)
    }


    /**
     * Always requests clinical myopia checks with a count of 2.
     */
    fun getLastClinicalRefraction(profileId: Int) {
        _state.value = ScreenState.Loading

        getVisualChecksUC.execute( { result ->
            result.either(::handleFailure) { data ->
                _state.value = ScreenState.Render(RefractionScreenState.OnClinicalRefractionLoadedFromServer(data))
            }
        },
        GetVisualChecks.Params(profileId, "myopia", "clinical", 2),
        coroutineScope)
    }

    fun getMyopiaRefractions(profileId: Int, type: String, numOfChecks: Int) {
        _state.value = ScreenState.Loading

        // A successful result for any type other than "home_alone" renders nothing, leaving the
        // state at Loading.
        getVisualChecksUC.execute( {
                result -> result.either(::handleFailure) { data ->
                if(type == "home_alone")
                    _state.value = ScreenState.Render(RefractionScreenState.OnHomeAloneRefractionsLoadedFromServer(data))
            }
        },
            GetVisualChecks.Params(profileId, "myopia", type, numOfChecks),
            coroutineScope)
    }
}
