/*
 * Loads one profile's archive data and publishes it as screen state through LiveData. A request
 * first posts Loading, then runs the profile use case on a background scope whose parent is this
 * view model's job. The result either goes to the inherited failure handler or is wrapped in a
 * Render state, and clearing the view model cancels the job.
 */
package org.drasalix.myopia.kotlin.presentation.dashboard.tabs.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileData

class DashboardOverviewViewModel(private val getProfileData: GetProfileData) : BaseViewModel() {

    private val _state = MutableLiveData<ScreenState<ArchiveScreenState>>()

    val state: LiveData<ScreenState<ArchiveScreenState>>
        get() = _state


    /**
     * Parent job of every request; cancelling it in onCleared stops requests still running after
     * the screen is gone.
     */
    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)

    fun requestWeekHabitsData(profileCode: Int) {
        _state.value = ScreenState.Loading
        getProfileData.execute(
            { it.either(::handleFailure, ::handleHabitsData) },
            GetProfileData.Params(profileCode, 1),
            coroutineScope
        )
    }

    private fun handleHabitsData(archiveData: ArchiveData) {
        _state.value = ScreenState.Render(ArchiveScreenState.OnHabitsDataReceived(archiveData))
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
