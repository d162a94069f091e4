/*
 * Handles a service error on the UI thread: it picks a path by error code, then always aborts the
 * flow and returns home.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class ErrorRunnable(private val listener: ServiceConnectionListener, private val errorCode: Int): Runnable {
    override fun run() {
        Utils.Log("onError()")
        // Only code 24 goes to the calibration check instead of the generic status handler;
        // abortAndGoHome runs after either branch.
        if (errorCode == 24) {
            listener.activity.goToCalibrationIfNotPerformedYet()
        } else {
            listener.activity.handleServiceStatus(errorCode)
        }
        listener.activity.abortAndGoHome()
    }
}
