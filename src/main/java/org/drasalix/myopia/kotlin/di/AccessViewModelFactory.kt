/*
 * Builds the access screen view model for Koin, filling all seven constructor arguments from the
 * calling scope and ignoring the definition parameters.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.access.AccessFragmentViewModel

internal object AccessViewModelFactory: Function2<Scope,
        DefinitionParameters, AccessFragmentViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccessFragmentViewModel {
        // Each get() resolves by the type Kotlin infers from the constructor parameter in that
        // position.
        return AccessFragmentViewModel(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
