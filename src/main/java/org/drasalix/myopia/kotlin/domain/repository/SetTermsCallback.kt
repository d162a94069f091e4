/*
 * Accepts a String response and ignores it, because its invoke body is empty.
 */
package org.drasalix.myopia.kotlin.domain.repository

internal object SetTermsCallback : (String) -> Unit {
    override fun invoke(response: String) {
    }
}
