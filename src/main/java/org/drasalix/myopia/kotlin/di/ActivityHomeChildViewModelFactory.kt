/*
 * Builds the home child view model for Koin, resolving its six constructor dependencies from the
 * given scope and ignoring the definition parameters.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChildViewModel

internal object ActivityHomeChildViewModelFactory: Function2<Scope,
        DefinitionParameters, ActivityHomeChildViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ActivityHomeChildViewModel {
        // Koin throws at this call if any of the six parameter types has no matching definition.
        return ActivityHomeChildViewModel(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
