/*
 * Makes a GetProtection for Koin. It is the only factory here that takes the server preferences
 * manager without any repository, and it ignores the definition parameters.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProtection

object GetProtectionFactory : Function2<Scope, DefinitionParameters, GetProtection> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): GetProtection {
        // The call throws if the scope has no ServerSharedPreferencesManager definition.
        return GetProtection(scope.get<ServerSharedPreferencesManager>())
    }
}
