/*
 * Runs on the UI thread when calibration begins and sets isCalibrationViewVisible, so
 * OnFaceDetectedRunnable stops forwarding distances to shareDistanceInterface.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class OnCalibrationStartedRunnable(private val listener: ServiceStateListener) :
    Runnable {
    override fun run() {
        Utils.Log("onCalibrationStarted()")
        listener.activity.isCalibrationViewVisible = true
    }
}
