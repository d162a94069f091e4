/*
 * Accepts a String response and discards it without any side effect.
 */
package org.drasalix.myopia.kotlin.domain.repository

/**
 * PutDeviceIsActive Callback
 */
internal object PutDeviceIsActiveCallback : (String) -> Unit {
    override fun invoke(response: String) {
    }
}
