/*
 * Registers NetworkHandler as a single instance, so every injection shares one object.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module

internal object NetworkModuleConfig : (Module) -> Unit {

  override fun invoke(module: Module) {
    module.single { NetworkHandlerFactory(this, it) }
  }
}
