/*
 * Lists the login screen outcomes: show a user, password recovered, a new user time, or terms to
 * display.
 */
package org.drasalix.myopia.kotlin.presentation.access.login

import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class LoginScreenState  {
    class ShowUser(val userAccount: UserAccount): LoginScreenState()
    object PasswordRecovered: LoginScreenState()
    class UpdateUserTime(val time: Float): LoginScreenState()
    class ShowTerms(val terms: Terms): LoginScreenState()
}
