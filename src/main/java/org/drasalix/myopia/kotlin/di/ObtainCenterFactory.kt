/*
 * Makes an ObtainCenter for Koin from the scope's center repository, leaving the definition
 * parameters unused.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenter

object ObtainCenterFactory : Function2<Scope, DefinitionParameters, ObtainCenter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ObtainCenter {
        // Resolution throws when CenterRepository has no definition in the scope.
        return ObtainCenter(scope.get<CenterRepository>())
    }
}
