/*
 * Pairs a login code string with a state string as one immutable value.
 */
package org.drasalix.myopia.kotlin.domain.models

data class LoginState(val code: String, val state: String)
