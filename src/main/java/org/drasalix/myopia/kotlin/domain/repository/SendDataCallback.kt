/*
 * Receives Unit and does nothing with it, so every call is a no-op.
 */
package org.drasalix.myopia.kotlin.domain.repository

import kotlin.Unit

/**
 * Send data callback
 */
internal object SendDataCallback  : (Unit) -> Unit {
    override fun invoke(response: Unit) {
    }
}
