/*
 * Lists what the sign-up screen can render: plain registration, a Google sign-up carrying its
 * account, or terms to show.
 */
package org.drasalix.myopia.kotlin.presentation.signup

import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class SignUpScreenState {
    object UserRegistered : SignUpScreenState()
    class UserGoogleSignUp(val userAccount: UserAccount) : SignUpScreenState()
    class UserTerms(val terms: Terms) : SignUpScreenState()
}
