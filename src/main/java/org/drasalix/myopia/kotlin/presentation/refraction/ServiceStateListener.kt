/*
 * Receives DrasaLixService state callbacks for one ReadingGlassesActivity and reposts each handled
 * event to the UI thread as its own Runnable. Those runnables reach the activity through this
 * listener's activity property and update its shared flags, such as isCalibrationViewVisible and
 * isHighFPSModeEngaged. Mean values, state changes, calibration requests and logout are ignored.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.DrasaLixService
import org.drasalix.myopia.java.measurement.MeasurementStream
import org.drasalix.myopia.java.utils.Utils

class ServiceStateListener(val activity: ReadingGlassesActivity) : DrasaLixService.serviceStateInterface {

	/**
	 * Empty overrides only satisfy the interface; these events have no effect on this screen.
	 */
	override fun onMeanValuesComputed(dayStream: MeasurementStream) {}

	override fun onStateChangeInitiated() {}

	override fun onCalibrationRequested() {}

	override fun onProtectionEnabled() {
		Utils.Log("onProtectionEnabled()")
		activity.runOnUiThread(OnProtectionEnabledRunnable(this))
	}

	override fun onProtectionDisabled() {
		activity.runOnUiThread(OnProtectionDisabledRunnable(this))
	}

	/**
	 * The light value is dropped; only distance is passed on.
	 */
	override fun onFaceDetected(distance: Float, light: Float) {
		activity.runOnUiThread(
			OnFaceDetectedRunnable(
				this,
				distance
			)
		)
	}


	override fun onError(errorCode: Int) {
		activity.runOnUiThread(OnErrorRunnable(this, errorCode))
	}

	override fun onCalibrationStarted() {
		activity.runOnUiThread(OnCalibrationStartedRunnable(this))
	}

	override fun onCalibrationEnded(calibrationFactors: List<Float>) {
		// The first two factors are saved for the current profile on the calling thread, before
		// the UI step runs; a list with fewer than two entries throws here.
		activity.setCalibrationFactorsUC(activity.profile, calibrationFactors[0], calibrationFactors[1])
		activity.runOnUiThread(OnCalibrationEndedRunnable(this))
	}

	override fun onLogout() {}

	override fun onHighFPSEngaged() {
		activity.runOnUiThread(OnHighFpsEngagedRunnable(this))
	}

	override fun onHighFPSDisengaged() {
		activity.runOnUiThread(OnHighFpsDisengagedRunnable(this))
	}
}
