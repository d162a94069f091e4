/*
 * Builds a second ApiService on the same backend URL and "VaOkHttpClient" client but rooted at
 * "system/security/external/", so one interface is reached under two base paths.
 */
package org.drasalix.myopia.kotlin.di

import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.data.server.ApiService
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object CoreApiServiceFactory : (Scope, DefinitionParameters) -> ApiService {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): ApiService {
    return Retrofit
        .Builder()
        .baseUrl(backendUrl(scope.get()) + "system/security/external/")
        .client(scope.get<OkHttpClient>(named("VaOkHttpClient")))
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(ApiService::class.java)
  }
}
