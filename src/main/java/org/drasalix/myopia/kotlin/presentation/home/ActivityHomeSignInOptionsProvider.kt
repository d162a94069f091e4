/*
 * Function object that supplies GoogleSignInOptions on demand, passing its stored qualifier and
 * parameter factory straight to the Koin lookup.
 */
package org.drasalix.myopia.kotlin.presentation.home

import android.content.ComponentCallbacks

import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

// Resolves the GoogleSignInOptions instance from Koin's root scope.
class ActivityHomeSignInOptionsProvider(private val callbacks: ComponentCallbacks,
                                        private val qualifier: Qualifier?,
                                        private val parameters: (() -> DefinitionParameters)?)
    : () -> GoogleSignInOptions {
    override fun invoke(): GoogleSignInOptions {
        // Each invoke repeats the lookup, so whether the same instance comes back depends on how
        // Koin defines it.
        return callbacks.getKoin().rootScope.get(GoogleSignInOptions::class, qualifier, parameters)
    }
}
