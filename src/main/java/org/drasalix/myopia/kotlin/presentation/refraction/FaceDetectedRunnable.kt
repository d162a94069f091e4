/*
 * Stores the latest face distance on the activity and forwards it to the distance listener only
 * while no calibration view is shown.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

internal class FaceDetectedRunnable(
    private val listener: ServiceConnectionListener,
    private val distance: Float
) : Runnable {
    override fun run() {
        // The distance is stored even during calibration, so faceDeviceDistance stays current
        // while forwarding is paused.
        listener.activity.faceDeviceDistance = distance
        if (!listener.activity.isCalibrationViewVisible && listener.activity.shareDistanceInterface != null) {
            listener.activity.shareDistanceInterface?.onFaceDetected(distance)
        }
    }

}
