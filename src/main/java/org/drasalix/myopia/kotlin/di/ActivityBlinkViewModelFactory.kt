/*
 * Builds the blink view model for Koin from two dependencies resolved in the given scope; the
 * definition parameters are not read.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityBlinkViewModel

internal object ActivityBlinkViewModelFactory: Function2<Scope,
        DefinitionParameters, ActivityBlinkViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ActivityBlinkViewModel {
        return ActivityBlinkViewModel(scope.get(), scope.get())
    }
}
