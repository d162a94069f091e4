/*
 * Builds an ActivityOnboardingViewModel for Koin; its only dependency is the EditProfile use case
 * taken from the passed scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.presentation.onboarding.ActivityOnboardingViewModel

object ActivityOnboardingViewModelDefinition : Function2<Scope, DefinitionParameters, ActivityOnboardingViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ActivityOnboardingViewModel {
        // Koin resolves the declared type EditProfile, the same type that
        // ActivityHomeViewModelDefinition also resolves.
        val editProfileCase: EditProfile = scope.get()
        return ActivityOnboardingViewModel(
            editProfileCase
        )
    }
}
