/*
 * Lists the results the sign-up screen can render: registration done, terms to display, or a
 * Google-signed-in account.
 */
package org.drasalix.myopia.kotlin.presentation.access.signup

import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class SignUpScreenState {
    object UserRegistered : SignUpScreenState()
    class UserTerms(val terms: Terms) : SignUpScreenState()
    class UserGoogleSignUp(val userAccount: UserAccount) : SignUpScreenState()
}
