/*
 * Makes an AddCenter for Koin from the center repository and server preferences manager found in
 * the scope. It ignores the definition parameters.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.AddCenter

object AddCenterFactory : Function2<Scope, DefinitionParameters, AddCenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AddCenter {
        // Each typed get looks up its definition in the scope and throws if that type has none.
        return AddCenter(scope.get<CenterRepository>(), scope.get<ServerSharedPreferencesManager>())
    }
}
