/*
 * Builds the profile view model for Koin, resolving its four constructor arguments from the given
 * scope by type and leaving the definition parameters unused.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.profile.ProfileFragmentViewModel

internal object ProfileViewModelFactory: Function2<Scope,
        DefinitionParameters, ProfileFragmentViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileFragmentViewModel {
        return ProfileFragmentViewModel(scope.get(), scope.get(), scope.get(), scope.get())
    }
}
