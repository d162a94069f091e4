/*
 * Runs on the UI thread once calibration ends, hiding the calibration view and moving the activity
 * to step 3.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class CalibrationEndedRunnable(private val listener: ServiceConnectionListener): Runnable {
    override fun run() {
        Utils.Log("onCalibrationEnded()")
        listener.activity.isCalibrationViewVisible = false
        listener.activity.changeStep(3)
    }
}
