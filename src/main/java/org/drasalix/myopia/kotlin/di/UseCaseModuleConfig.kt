/*
 * Registers each use case with factory, so every injection builds a fresh instance wired from
 * repositories resolved at that moment.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module

internal object UseCaseModuleConfig : (Module) -> Unit {

  override fun invoke(module: Module) {
    module.factory { AssignSupervisorFactory(this, it) }
    module.factory { ObtainConditionsFactory(this, it) }
    module.factory { AcceptTermsFactory(this, it) }
    module.factory { UserAccessFactory(this, it) }
    module.factory { CreateProfileFactory(this, it) }
  }
}
