/*
 * Supplies Koin with a factory for the myopia control view model, pulling its two dependencies
 * from the scope passed in; the definition parameters are never used.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.eyecheck.MyopiaControlFragmentViewModel

internal object MyopiaControlViewModelFactory: Function2<Scope,
        DefinitionParameters, MyopiaControlFragmentViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MyopiaControlFragmentViewModel {
        return MyopiaControlFragmentViewModel(scope.get(), scope.get())
    }
}
