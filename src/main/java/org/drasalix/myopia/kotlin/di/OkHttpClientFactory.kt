package org.drasalix.myopia.kotlin.di

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.data.server.DrasaLixHeaderInterceptor

object OkHttpClientFactory : (Scope, DefinitionParameters) -> OkHttpClient {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient {
    // Connect, read and write each time out after 35 seconds, and every request from this client
    // passes through DrasaLixHeaderInterceptor.
    return OkHttpClient
        .Builder()
        .connectTimeout(35L, TimeUnit.SECONDS)
        .addInterceptor(DrasaLixHeaderInterceptor())
        .readTimeout(35L, TimeUnit.SECONDS)
        .writeTimeout(35L, TimeUnit.SECONDS)
        .build()
  }
}
