/*
 * Registers the Google sign-in options as one shared singleton in the module.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module

internal object SocialLoginConfig : (Module) -> Unit {
  override fun invoke(module: Module) {
    module.single { GoogleSignInOptionsFactory(this, it) }
  }
}
