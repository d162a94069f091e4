/*
 * Makes a DisconnectCenter for Koin with the same two collaborators as AddCenter: the center
 * repository and the server preferences manager.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.DisconnectCenter

object DisconnectCenterFactory : Function2<Scope, DefinitionParameters, DisconnectCenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DisconnectCenter {
        // Both lookups run on each call, so the result holds whatever instances the scope returns
        // at that moment.
        return DisconnectCenter(scope.get<CenterRepository>(), scope.get<ServerSharedPreferencesManager>())
    }
}
