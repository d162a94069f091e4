/*
 * Builds the network-backed user repository for Koin, combining three scope-resolved dependencies
 * with the shared server response mapper object.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.data.server.ServerResponseMapper
import org.drasalix.myopia.kotlin.domain.repository.UserRepository

internal object UserRepositoryFactory : Function2<Scope, DefinitionParameters,
        UserRepository> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserRepository {
        // The mapper object is passed directly, so it needs no Koin definition; only the second
        // argument is looked up by qualifier.
        return UserRepository.Network(
                scope.get(),
                // the ApiService is bound under the "application" qualifier
                scope.get(named("application")),
                ServerResponseMapper,
                scope.get()
        )
    }
}
