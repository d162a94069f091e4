/*
 * Creates GetProfessionalConfigurationSync use cases from a Koin scope by resolving the
 * UserRepository they are built on.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfigurationSync

/**
 * As a Function2 of Scope and DefinitionParameters, the object matches Koin's definition lambda
 * type, Scope.(DefinitionParameters) -> T, so it can stand wherever such a definition is expected.
 */
internal object GetProfessionalConfigurationSyncFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfigurationSync> {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): GetProfessionalConfigurationSync = GetProfessionalConfigurationSync(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
