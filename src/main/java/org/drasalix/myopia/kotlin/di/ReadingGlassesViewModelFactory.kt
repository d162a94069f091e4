/*
 * Builds the reading glasses view model for Koin from two dependencies taken from the given scope;
 * the definition parameters play no part.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.eyecheck.ReadingGlassesFragmentViewModel

internal object ReadingGlassesViewModelFactory: Function2<Scope,
        DefinitionParameters, ReadingGlassesFragmentViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ReadingGlassesFragmentViewModel {
        return ReadingGlassesFragmentViewModel(scope.get(), scope.get())
    }
}
