/*
 * Splash navigation outcomes; the only one is moving to the access screen.
 */
package org.drasalix.myopia.kotlin.presentation.splash

sealed class SplashScreenState {
    object NavigateToAccess : SplashScreenState()
}
