/*
 * Creates LendDeviceStart use cases, whose only dependency is a SelectProfile use case resolved
 * from the Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceStart

internal object LendDeviceStartFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceStart> {
  /**
   * The parameters are ignored, and nothing beyond SelectProfile is looked up.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): LendDeviceStart = LendDeviceStart(
    scope.get<org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile>()
  )
}
