/*
 * Receives callbacks from DrasaLixService and hands each event that touches the UI to the
 * activity's UI thread by posting one of the small Runnable classes. Those Runnables reach
 * activity state through this listener's public activity field. runOnUiThread posts the work to
 * the main thread, or runs it at once if the callback is already there, so service callbacks made
 * off the main thread still update views safely.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.DrasaLixService
import org.drasalix.myopia.java.measurement.MeasurementStream
import org.drasalix.myopia.java.utils.Utils

internal class ServiceConnectionListener(val activity: MyopiaControlActivity): DrasaLixService.serviceStateInterface {
    override fun onProtectionEnabled() {
        Utils.Log("onProtectionEnabled()")
        activity.runOnUiThread(ProtectionEnabledRunnable(this))
    }

    override fun onFaceDetected(distance: Float?, lightLevel: Float?) {
        // Unwraps the nullable service values with !!, so a null distance or light level throws
        // here; the light level is then dropped.
        onFaceDetected(distance!!, lightLevel!!)
    }

    override fun onProtectionDisabled() {
        activity.runOnUiThread(ProtectionDisabledRunnable(this))
    }

    fun onFaceDetected(distance: Float, lightLevel: Float) {
        // Only the distance goes to the Runnable; lightLevel is accepted but not used.
        activity.runOnUiThread(FaceDetectedRunnable(this, distance))
    }

    override fun onError(errorCode: Int) {
        activity.runOnUiThread(ErrorRunnable(this, errorCode))
    }

    override fun onCalibrationRequested() {

    }

    override fun onCalibrationStarted() {
        activity.runOnUiThread(CalibrationStartedRunnable(this))
    }

    override fun onCalibrationEnded(calibrationFactors: MutableList<Float>) {
        // Factors are saved on the calling thread before the UI update is posted. The list needs
        // at least two entries, at indices 0 and 1, or this throws IndexOutOfBoundsException.
        activity.setCalibrationFactorsUC(activity.profile, calibrationFactors[0], calibrationFactors[1])
        activity.runOnUiThread(CalibrationEndedRunnable(this))
    }

    override fun onLogout() {
    }

    override fun onMeanValuesComputed(dayStream: MeasurementStream?) {
    }

    override fun onHighFPSEngaged() {
        activity.runOnUiThread(HighFpsEngagedRunnable(this))
    }

    override fun onHighFPSDisengaged() {
        activity.runOnUiThread(HighFpsDisengagedRunnable(this))
    }

    override fun onStateChangeInitiated() {
    }


}
