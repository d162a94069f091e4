/*
 * Makes a GetProfessionalConfiguration for Koin. Its only dependency, the user repository, is
 * resolved from the scope, and the definition parameters are not used.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration

object GetProfessionalConfigurationFactory : Function2<Scope, DefinitionParameters, GetProfessionalConfiguration> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetProfessionalConfiguration {
        // The call throws if the scope has no UserRepository definition.
        return GetProfessionalConfiguration(scope.get<UserRepository>())
    }
}
