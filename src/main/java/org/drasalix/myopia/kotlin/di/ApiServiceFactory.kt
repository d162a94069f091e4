/*
 * Builds the Retrofit ApiService rooted at the backend URL plus "api/DrasaLix/", using the
 * OkHttpClient registered as "VaOkHttpClient" and reading bodies as plain scalars.
 */
package org.drasalix.myopia.kotlin.di

import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.data.server.ApiService
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiServiceFactory : (Scope, DefinitionParameters) -> ApiService {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): ApiService {
    return Retrofit
        .Builder()
        .baseUrl(backendUrl(scope.get()) + "api/DrasaLix/")
        .client(scope.get<OkHttpClient>(named("VaOkHttpClient")))
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(ApiService::class.java)
  }
}
