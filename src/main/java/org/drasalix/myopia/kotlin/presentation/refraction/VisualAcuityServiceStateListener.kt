/*
 * Passes service state callbacks on to VisualAcuityActivity, moving most of the work to the UI
 * thread with runOnUiThread. onCalibrationStarted and onCalibrationEnded switch
 * isCalibrationViewVisible, and that flag decides whether face distances are forwarded.
 * quickBinocularMode stops protection loss and errors from aborting the test.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.DrasaLixService
import org.drasalix.myopia.java.measurement.MeasurementStream
import org.drasalix.myopia.java.utils.Utils

class VisualAcuityServiceStateListener(private val activity: VisualAcuityActivity) : DrasaLixService.serviceStateInterface {
    /**
     * Empty handlers here and below mean those service events have no effect on this screen.
     */
    override fun onStateChangeInitiated() {}
    override fun onProtectionEnabled() {
        Utils.Log("onProtectionEnabled()")
        activity.runOnUiThread {
            // The flag is cleared after the first use, so later protection-enabled events only
            // hide the loader.
            if (activity.startOnProtectionEnabled) {
                activity.goToCalibrationIfNotPerformedYet()
                activity.startOnProtectionEnabled = false
            }
            activity.hideLoader()
        }
    }

    override fun onProtectionDisabled() {
        activity.runOnUiThread {
            Utils.Log("onProtectionDisabled()")
            if (!activity.quickBinocularMode) activity.abortAndGoHome()
        }
    }

    override fun onFaceDetected(distance: Float, light: Float) {
        activity.runOnUiThread {
            activity.faceDeviceDistance = distance
            // The distance is always stored, but it is forwarded only while calibration is not on
            // screen; the light value is ignored.
            if (!activity.isCalibrationViewVisible) activity.shareDistanceInterface?.onFaceDetected(distance)
        }
    }

    override fun onError(errorCode: Int) {
        activity.runOnUiThread {
            Utils.Log("onError()")
            // Error 24 leads to calibration instead of aborting the test
            if (errorCode == 24 && !activity.quickBinocularMode) activity.goToCalibrationIfNotPerformedYet() else if (errorCode != 24 && !activity.quickBinocularMode) {
                activity.handleServiceStatus(errorCode)
                activity.abortAndGoHome()
            }
        }
    }

    override fun onCalibrationStarted() {
        activity.runOnUiThread {
            Utils.Log("onCalibrationStarted()")
            activity.isCalibrationViewVisible = true
        }
    }

    override fun onCalibrationEnded(calibrationFactors: List<Float>) {
        // This runs on the calling thread, before the UI work, and needs at least two factors; a
        // shorter list throws IndexOutOfBoundsException.
        activity.setCalibrationFactorsUC(activity.profile, calibrationFactors[0], calibrationFactors[1])
        activity.runOnUiThread {
            Utils.Log("onCalibrationEnded()")
            activity.isCalibrationViewVisible = false
            // Which step comes after calibration depends only on quickBinocularMode.
            if (activity.quickBinocularMode) activity.changeStep(7) else activity.changeStep(3)
        }
    }

    override fun onCalibrationRequested() {}
    override fun onLogout() {}
    override fun onMeanValuesComputed(dayStream: MeasurementStream) {}
    override fun onHighFPSEngaged() {
        activity.runOnUiThread {
            Utils.Log("onHighFPSEngaged()")
            activity.isHighFPSModeEngaged = true
            // Brightness is boosted here and restored in onHighFPSDisengaged, so the two calls are
            // expected to come in pairs.
            Utils.boostScreenBrightness(activity)
        }
    }

    override fun onHighFPSDisengaged() {
        activity.runOnUiThread {
            Utils.Log("onHighFPSDisengaged()")
            activity.isHighFPSModeEngaged = false
            Utils.restoreScreenBrightness(activity)
        }
    }

}
