/*
 * Stores each detected face distance on the activity and forwards it to shareDistanceInterface
 * unless calibration is showing or no interface is set.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

internal class OnFaceDetectedRunnable(
    private val listener: ServiceStateListener,
    private val distance: Float
) : Runnable {
    override fun run() {
        // Stored even during calibration, so faceDeviceDistance holds the latest reading.
        listener.activity.faceDeviceDistance = distance
        if (!listener.activity.isCalibrationViewVisible && listener.activity.shareDistanceInterface != null) {
            listener.activity.shareDistanceInterface?.onFaceDetected(distance)
        }
    }
}
