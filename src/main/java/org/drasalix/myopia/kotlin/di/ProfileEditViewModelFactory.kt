/*
 * Builds the profile edit view model for Koin from six scope-resolved dependencies, each typed by
 * its constructor parameter; the definition parameters are ignored.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.profile.ProfileEditFragmentViewModel

internal object ProfileEditViewModelFactory: Function2<Scope,
        DefinitionParameters, ProfileEditFragmentViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileEditFragmentViewModel {
        return ProfileEditFragmentViewModel(scope.get(), scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
    }
}
