/*
 * Builds sign-in options that extend Google's default sign-in with a request for an ID token
 * issued for the given OAuth client ID and for the user's email address.
 */
package org.drasalix.myopia.kotlin.di

import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GoogleSignInOptionsFactory : (Scope, DefinitionParameters) -> GoogleSignInOptions {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): GoogleSignInOptions {

    return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken("YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com")
        .requestEmail()
        .build()
  }
}
