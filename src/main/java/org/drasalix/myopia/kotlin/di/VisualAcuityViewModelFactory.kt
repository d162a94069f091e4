/*
 * Builds the visual acuity view model for Koin from two dependencies resolved by type in the given
 * scope, without reading the definition parameters.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.eyecheck.VisualAcuityFragmentViewModel

internal object VisualAcuityViewModelFactory: Function2<Scope,
        DefinitionParameters, VisualAcuityFragmentViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): VisualAcuityFragmentViewModel {
        return VisualAcuityFragmentViewModel(scope.get(), scope.get())
    }
}
