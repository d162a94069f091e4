/*
 * Registers, as singletons, the OkHttpClient named "VaOkHttpClient" that both ApiService factories
 * look up, and two ApiService instances told apart by the "application" and "core" qualifiers.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object RetrofitModuleConfig : (Module) -> Unit {

  override fun invoke(module: Module) {
    module.single(named("VaOkHttpClient")) { OkHttpClientFactory(this, it) }

    module.single(named("application")) { ApiServiceFactory(this, it) }
    module.single(named("core")) { CoreApiServiceFactory(this, it) }
  }
}
