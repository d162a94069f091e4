/*
 * Uploads a blink check result and loads earlier checks for a profile by running two use cases on
 * a scope that uses the IO dispatcher. Each outcome is published to observers as a ScreenState in
 * one LiveData. The two loaders set Loading first, then Render on success or go to BaseViewModel's
 * handleFailure. When the ViewModel is cleared, the shared job is cancelled, which stops use case
 * work still pending in that scope.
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
import org.drasalix.myopia.kotlin.data.MeasurementStreamExtra
import org.drasalix.myopia.kotlin.domain.uc.profile.GetBlinkChecks
import org.drasalix.myopia.kotlin.domain.uc.profile.SetBlinkCheck

class ActivityBlinkViewModel(
  private val setBlinkCheckUC: SetBlinkCheck,
  private val getBlinkChecksUC: GetBlinkChecks
) : BaseViewModel() {

  /**
   * Parent job of coroutineScope, so cancelling it in onCleared cancels everything launched there.
   */
  private var job: CompletableJob = Job()
  private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
  private val _state =
    MutableLiveData<ScreenState<BlinkCheckScreenState>>()
  val state: LiveData<ScreenState<BlinkCheckScreenState>>
    get() = _state

  override fun onCleared() {
    job.cancel()
    super.onCleared()
  }

  /**
   * The failure side renders OnResultsUploadError and the success side renders
   * OnResultsUploadSuccess. Unlike the loaders, this method emits no Loading state first.
   */
  fun setBlinkCheckResults(profileCode: Int, blinkStream: MeasurementStreamExtra) {
    setBlinkCheckUC.execute(
      {
        it.either(
          ::handleUploadBlinkStreamError,
          ::handleBlinkStreamUploaded
        )
      }, SetBlinkCheck.Params(profileCode, blinkStream),
      coroutineScope
    )
  }

  private fun handleBlinkStreamUploaded(@Suppress("UNUSED_PARAMETER") params: SetBlinkCheck.Params) {
    // The safe call skips logging when firebaseAnalytics is null, and the success state is still
    // rendered.
    App.firebaseAnalytics?.logEvent("blink_check_finished", Bundle())
    _state.value = ScreenState.Render(BlinkCheckScreenState.OnResultsUploadSuccess)
  }

  private fun handleUploadBlinkStreamError(@Suppress("UNUSED_PARAMETER") failure: Failure) {
    _state.value = ScreenState.Render(BlinkCheckScreenState.OnResultsUploadError)
  }

  /**
   * Asks for one check of type "clinical"; failures go to BaseViewModel's handleFailure.
   */
  fun getLastBlinkCheck(profileId: Int) {
    _state.value = ScreenState.Loading
    getBlinkChecksUC.execute({ result ->
      result.either(::handleFailure, {
        _state.value =
          ScreenState.Render(BlinkCheckScreenState.OnClinicalBlinkStreamLoadedFromServer(it))
      })
    }, GetBlinkChecks.Params(profileId, "clinical", 1), coroutineScope)
  }

  /**
   * For example, an empty "home_alone" result calls this method again with "home_with_doctor" and
   * the same numOfChecks, so two requests are made. On success, only these two type strings
   * produce a Render.
   */
  fun getBlinkChecksStreams(profileId: Int, type: String, numOfChecks: Int) {
    _state.value = ScreenState.Loading
    getBlinkChecksUC.execute({ result ->
      result.either(::handleFailure, {
        if (type == "home_alone") {
          // No home-alone checks yet: fall back to checks done with a doctor
          if (it.isEmpty()) getBlinkChecksStreams(profileId, "home_with_doctor", numOfChecks)
          else _state.value =
            ScreenState.Render(BlinkCheckScreenState.OnHomeAloneAcuityLoadedFromServer(it))
        } else if (type == "home_with_doctor") _state.value =
          ScreenState.Render(BlinkCheckScreenState.OnHomeAloneAcuityLoadedFromServer(it))
      })
    }, GetBlinkChecks.Params(profileId, type, numOfChecks), coroutineScope)
  }
}
