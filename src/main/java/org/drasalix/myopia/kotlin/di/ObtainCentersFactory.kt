/*
 * Makes an ObtainCenters for Koin. It resolves the center repository from the scope, and nothing
 * passed in the definition parameters reaches the use case.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenters

object ObtainCentersFactory : Function2<Scope, DefinitionParameters, ObtainCenters> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ObtainCenters {
        // Every call constructs a new ObtainCenters around the resolved repository.
        return ObtainCenters(scope.get<CenterRepository>())
    }
}
