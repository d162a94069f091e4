/*
 * Sealed set of login screen states: a user account to show, a recovered password, a float user
 * time, or terms.
 */
package org.drasalix.myopia.kotlin.presentation.login

import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class LoginScreenState {
    class ShowUser(val userAccount: UserAccount) : LoginScreenState()
    object PasswordRecovered : LoginScreenState()

    class UpdateUserTime(val time: Float) : LoginScreenState()
    class ShowTerms(val terms: Terms) : LoginScreenState()
}
