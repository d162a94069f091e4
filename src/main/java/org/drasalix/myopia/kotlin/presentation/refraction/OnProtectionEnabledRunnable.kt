/*
 * Hides the loader whenever protection is enabled, first going to calibration, if not yet
 * performed, when startOnProtectionEnabled is set.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

internal class OnProtectionEnabledRunnable(private val listener: ServiceStateListener) :
    Runnable {
    override fun run() {
        if (listener.activity.startOnProtectionEnabled) {
            listener.activity.goToCalibrationIfNotPerformedYet()
            // Cleared after one use, so later protection-enabled events only hide the loader.
            listener.activity.startOnProtectionEnabled = false
        }
        listener.activity.hideLoader()
    }
}
