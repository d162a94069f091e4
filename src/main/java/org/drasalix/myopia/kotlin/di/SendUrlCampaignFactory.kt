/*
 * Creates SendUrlCampaign use cases from a Koin scope, supplying a resolved UserRepository.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.user.SendUrlCampaign

internal object SendUrlCampaignFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.user.SendUrlCampaign> {
  /**
   * A new SendUrlCampaign is built on each call; the parameters argument is not consulted.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): SendUrlCampaign = SendUrlCampaign(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>()
  )
}
