/*
 * Drives the reading-glasses screen by running two use cases on a scope built from the IO
 * dispatcher and one shared job, and results come back through either-callbacks that post a
 * ScreenState to the observed LiveData. A shared counter makes a batch of uploads post a single
 * success state, and onCleared cancels the job.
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

class ReadingGlassesFragmentViewModel(private val setVisualCheckUC: SetVisualCheck,
                                      private val getVisualChecksUC: GetVisualChecks
): BaseViewModel() {

  private val _state = MutableLiveData<ScreenState<RefractionScreenState>>()
  val state: LiveData<ScreenState<RefractionScreenState>>
    get() = _state

  /**
   * The job is the parent of coroutineScope, so cancelling it in onCleared cancels work running in
   * that scope.
   */
  private var job: CompletableJob = Job()
  private var coroutineScope = CoroutineScope(Dispatchers.IO + job)
  private var pendingUploads = 0

  fun setReadingGlasses(profileCode:Int, refractionList: List<Refraction>) {
    // The counter starts at the batch size, so three refractions need three success callbacks
    // before the uploaded state is posted; an empty list posts nothing.
    pendingUploads = refractionList.size
    refractionList.forEach {
      setVisualCheckUC.execute(
        {
          it.either(::handleUploadRefractionError, ::handleReadingGlassesUploaded)
        },
        SetVisualCheck.Params(profileCode, it),
        coroutineScope)
    }
  }

  private fun handleReadingGlassesUploaded(param:SetVisualCheck.Params){
    // The upload counts as finished once every refraction in the list has been stored
    if(--pendingUploads == 0)
      _state.value = ScreenState.Render(RefractionScreenState.OnRefractionUploadedToServer)
  }

  /**
   * Any single failed upload posts the error state at once and leaves the counter unchanged.
   */
  private fun handleUploadRefractionError(failure: Failure){
    _state.value = ScreenState.Render(RefractionScreenState.UploadedRefractionError)
  }

  fun getLastClinicalRefraction(profileId: Int,){
    // Loading is posted first so the screen shows progress until a callback replaces it.
    _state.value = ScreenState.Loading

    // Requests the two most recent clinical myopia checks, and failures go to the inherited
    // handleFailure.
    getVisualChecksUC.execute({
      it.either(::handleFailure) { result ->
        _state.value = ScreenState.Render(RefractionScreenState.OnClinicalRefractionLoadedFromServer(result))
      }
    }, GetVisualChecks.Params(profileId, "myopia", "clinical",2), coroutineScope)
  }

  fun getReadingGlassesRefractions(profileId: Int, type:String, numOfChecks: Int) {
    _state.value = ScreenState.Loading

    // Only the home_alone type posts a result, and for any other type the state stays at Loading.
    getVisualChecksUC.execute({
      it.either(::handleFailure) { result ->
        when(type) {
          "home_alone" -> {
            _state.value = ScreenState.Render(RefractionScreenState.OnReadingGlassesRefractionsLoadedFromServer(result))
          }
        }
      }
    }, GetVisualChecks.Params(profileId, "presbyopia", type, numOfChecks), coroutineScope)
  }

  override fun onCleared() {
    super.onCleared()
    job.cancel()
  }
}
