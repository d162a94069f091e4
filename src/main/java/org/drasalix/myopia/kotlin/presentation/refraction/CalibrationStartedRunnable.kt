/*
 * Marks the calibration view visible on the UI thread, so FaceDetectedRunnable stops forwarding
 * distances while calibrating.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class CalibrationStartedRunnable(private val listener: ServiceConnectionListener): Runnable {
    override fun run() {
        Utils.Log("onCalibrationStarted()")
        listener.activity.isCalibrationViewVisible = true
    }
}
