/*
 * Creates LendDeviceFinish use cases, resolving both a UserRepository and a SelectProfile use case
 * from the Koin scope.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceFinish

internal object LendDeviceFinishFactory : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceFinish> {
  /**
   * SelectProfile is itself fetched through Koin, so its own definition and dependencies must also
   * resolve from this scope.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): LendDeviceFinish = LendDeviceFinish(
    scope.get<org.drasalix.myopia.kotlin.domain.repository.UserRepository>(),
    scope.get<org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile>()
  )
}
