/*
 * Loads one profile's archive data for the weekly screen and publishes it as ScreenState LiveData.
 * Each request sets Loading, runs GetProfileData, and sends the result either to handleFailure or
 * to a Render state.
 */
package org.drasalix.myopia.kotlin.presentation.profile.weekly

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileData

class WeeklyDataFragmentViewModel(private val getProfileData: GetProfileData) :
  BaseViewModel() {

  private val _state = MutableLiveData<ScreenState<WeeklyDataScreenState>>()
  val state: LiveData<ScreenState<WeeklyDataScreenState>> = _state

  private val job = Job()
  /**
   * Requests run on the Default dispatcher under job, and onCleared cancels job, so work launched
   * in this scope is cancelled once the view model is cleared.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.Default + job)

  override fun onCleared() {
    super.onCleared()
    job.cancel()
  }

  fun requestWeekHabitsData(profileCode: Int) {

    _state.value = ScreenState.Loading

    getProfileData.execute({
      it.either(::handleFailure, ::handleHabitsData)
    }, GetProfileData.Params(profileCode, 1), coroutineScope)
  }

  private fun handleHabitsData(archiveData: ArchiveData) {
    _state.value = ScreenState.Render(WeeklyDataScreenState.OnHabitsDataReceived(archiveData))
  }


}
