/*
 * Implements a String consumer whose invoke body is empty, so the response is discarded.
 */
package org.drasalix.myopia.kotlin.domain.repository

internal object PutDeviceCalibrationCallback : (String) -> Unit {
    override fun invoke(response: String) {
    }
}
