/*
 * Saves a birth year to the current profile by running the EditProfile use case on a coroutine
 * scope that the view model owns and cancels when it is cleared.
 */
package org.drasalix.myopia.kotlin.presentation.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile

class WowVisualTestViewModel(private val editProfile: EditProfile) : BaseViewModel() {

    private val job = Job()
    /**
     * The scope runs on the Default dispatcher and is tied to job, so cancelling job stops any
     * profile edit still in flight.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + job)

    /**
     * The year is turned into a date string, e.g. "2010" becomes "2010/01/01", and the result goes
     * to handleFailure or handleEditedProfile through either.
     */
    fun updateBirthYear(birthYear: String) {
        editProfile.execute(
            { it.either(::handleFailure, ::handleEditedProfile) },
            EditProfile.Params(
                App.currentUserAccount.code,
                App.currentProfile,
                "$birthYear/01/01"
            ),
            coroutineScope
        )
    }

    private fun handleEditedProfile(profile: Profile) {

    }

    /**
     * The job is cancelled before the base cleanup, so no edit result arrives after the view model
     * is gone.
     */
    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }
}
