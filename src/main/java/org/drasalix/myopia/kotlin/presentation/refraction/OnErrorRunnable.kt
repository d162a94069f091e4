/*
 * Handles a service error code on the UI thread; in quick binocular mode every error is only
 * logged.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class OnErrorRunnable(private val listener: ServiceStateListener, private val errorCode: Int) : Runnable {
    override fun run() {
        Utils.Log("onError()")
        // Code 24 leads to calibration, if it has not been performed yet, instead of ending the
        // test; all other codes take the branch below.
        if (errorCode == 24 && !listener.activity.quickBinocularMode)
            listener.activity.goToCalibrationIfNotPerformedYet()
        else if (errorCode != 24 && !listener.activity.quickBinocularMode) {
            // Any other error: report the service status and leave the test
            listener.activity.handleServiceStatus(errorCode)
            listener.activity.abortAndGoHome()
        }
    }
}
