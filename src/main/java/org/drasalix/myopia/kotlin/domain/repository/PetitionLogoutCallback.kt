/*
 * Accepts a String response and discards it, so every call does nothing.
 */
package org.drasalix.myopia.kotlin.domain.repository

/**
 * Petition Logout Callback
 */
internal object PetitionLogoutCallback : (String) -> Unit {
    override fun invoke (response: String) {
    }
}
