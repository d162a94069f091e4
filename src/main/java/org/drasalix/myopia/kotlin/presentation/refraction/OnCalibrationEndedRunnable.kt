/*
 * Runs on the UI thread when calibration finishes and moves the activity to step 3.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class OnCalibrationEndedRunnable(private val listener: ServiceStateListener) :
    Runnable {
    override fun run() {
        Utils.Log("onCalibrationEnded()")
        // Once this flag is false, OnFaceDetectedRunnable forwards face distances again.
        listener.activity.isCalibrationViewVisible = false
        listener.activity.changeStep(3)
    }
}
