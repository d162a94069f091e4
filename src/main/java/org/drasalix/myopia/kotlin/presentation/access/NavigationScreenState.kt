/*
 * Where to go after access: the home activity with an account, or the visual test. Both carry the
 * social sign-up value as a nullable string.
 */
package org.drasalix.myopia.kotlin.presentation.access

import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class NavigationScreenState {
    class NavigateToHomeActivity(val account: UserAccount, val isSocialSignUp: String?) :
        NavigationScreenState()

    class NavigateToWowVisualTest(val isSocialSignUp: String?) : NavigationScreenState()
}
