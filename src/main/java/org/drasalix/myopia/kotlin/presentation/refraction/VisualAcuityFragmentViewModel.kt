/*
 * Keeps the visual acuity screen state in LiveData and fills it from two use cases, which run in a
 * coroutine scope on the IO dispatcher. Load calls post Loading and then a Render with the fetched
 * refractions. Uploads send each refraction separately and count the answers.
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

class VisualAcuityFragmentViewModel(
    private val setVisualCheckUC: SetVisualCheck,
    private val getVisualChecksUC: GetVisualChecks
) : BaseViewModel() {

    internal val _state = MutableLiveData<ScreenState<VisualAcuityScreenState>>()
    private var job: CompletableJob = Job()
    /**
     * Every use case call here runs in this scope, so cancelling job in onCleared stops work still
     * in flight.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Holds how many uploads from the latest setVisualAcuities call still wait for a success
     * answer; failures never lower it.
     */
    private var pendingUploads = 0

    fun getState(): LiveData<ScreenState<VisualAcuityScreenState>> =
        _state

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    fun setVisualAcuities(
        profileCode: Int,
        vaRefractionList: List<Refraction>
    ) {
        // An empty list sets the count to 0 and starts no upload, so neither success nor error is
        // rendered.
        pendingUploads = vaRefractionList.size
        vaRefractionList.forEach { refraction ->
            setVisualCheckUC.execute(
                {
                    it.either(
                        ::handleUploadRefractionError,
                        ::handleRefractionUploaded
                    )
                },
                SetVisualCheck.Params(profileCode, refraction),
                coroutineScope
            )
        }
    }

    /**
     * For example, three refractions set the count to 3, and successes take it to 2, 1 and 0,
     * rendering on the third.
     */
    internal fun handleRefractionUploaded(params: SetVisualCheck.Params) {
        // Success renders once every refraction of the list has been uploaded.
        if (--pendingUploads == 0)
            _state.value =
                ScreenState.Render(VisualAcuityScreenState.OnResultsUploadSuccess)
    }

    /**
     * Renders once per failing upload; the count then stays above 0, so success is not rendered
     * for that list.
     */
    internal fun handleUploadRefractionError(failure: Failure) {
        _state.value =
            ScreenState.Render(VisualAcuityScreenState.OnResultsUploadError)
    }

    /**
     * Requests the clinical myopia checks of the profile, passing 2 where
     * getVisualAcuityRefractions passes numOfChecks.
     */
    fun getLastClinicalRefraction(profileId: Int) {
        _state.value = ScreenState.Loading

        getVisualChecksUC.execute({
            it.either(::handleFailure)
            { result ->
                _state.value =
                    ScreenState.Render(
                        VisualAcuityScreenState.OnClinicalRefractionLoadedFromServer(
                            result
                        )
                    )
            }
        }, GetVisualChecks.Params(profileId, "myopia", "clinical", 2), coroutineScope)
    }

    /**
     * Only the home_alone type is rendered; a successful result of any other type is dropped,
     * leaving Loading in place.
     */
    fun getVisualAcuityRefractions(
        profileId: Int,
        type: String,
        numOfChecks: Int
    ) {
        _state.value = ScreenState.Loading

        getVisualChecksUC.execute({
            it.either(::handleFailure)
            { result ->
                when (type) {
                    "home_alone" -> _state.value =
                        ScreenState.Render(
                            VisualAcuityScreenState.OnHomeAloneAcuityLoadedFromServer(
                                result
                            )
                        )
                }
            }
        }, GetVisualChecks.Params(profileId, "visual_accuity", type, numOfChecks), coroutineScope)
    }
}
