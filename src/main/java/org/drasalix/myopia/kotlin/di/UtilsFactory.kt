/*
 * Makes a Utils for Koin, wrapping the user repository resolved from the scope. The definition
 * parameters are never read.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.Utils

object UtilsFactory : Function2<Scope, DefinitionParameters, Utils> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): Utils {
        // Each call constructs a new Utils instance.
        return Utils(scope.get<UserRepository>())
    }
}
