/*
 * Saves the onboarding birth year into the current profile through the EditProfile use case, on a
 * Default-dispatcher scope. That scope's job is cancelled in onCleared, which stops unfinished
 * edits. Failures go to handleFailure, and success is ignored.
 */
package org.drasalix.myopia.kotlin.presentation.onboarding

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile

class ActivityOnboardingViewModel constructor(
	private val editProfile: EditProfile
) : BaseViewModel() {

	private val job: CompletableJob = Job()
	private val coroutineScope: CoroutineScope =
		CoroutineScope(Dispatchers.Default + job)

	fun updateBirthYear(birthYear: Int) {
		// A year of 0 is skipped. Otherwise the birthday is written as January 1st, for example
		// 1990 becomes "1990/01/01".
		if (birthYear == 0)
			return

		editProfile.execute({
			it.either(::handleFailure, ::handleEditedProfile)
		}, EditProfile.Params(
				accountCode = App.currentUserAccount.code,
				profile = App.currentProfile,
				birthday = String.format("%d/01/01", birthYear)),
			coroutineScope)
	}

	private fun handleEditedProfile(profile: Profile) {
		// Nothing to do here
	}

	override fun onCleared() {
		super.onCleared()
		job.cancel()
	}

}
