/*
 * Pairs a code string with a state string in one immutable value.
 */
package org.drasalix.myopia.kotlin.domain.models

data class ApprenderLoginState(val code: String, val state: String)
