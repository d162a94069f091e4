/*
 * Handles protection becoming enabled on the UI thread, and always hides the loader.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

internal class ProtectionEnabledRunnable(private val listener: ServiceConnectionListener): Runnable {
    override fun run() {
        if (listener.activity.startOnProtectionEnabled) {
            listener.activity.goToCalibrationIfNotPerformedYet()
            // Clearing the flag makes later protection-enabled events skip the calibration check
            // until it is set again.
            listener.activity.startOnProtectionEnabled = false
        }
        listener.activity.hideLoader()
    }
}
