/*
 * Runs a foreground service that measures face distance with the camera while the screen is on.
 * Each reading goes into today's measurement stream, or into a separate lending stream while
 * lending mode is active. Camera, preview-surface, availability and face-detection callbacks share
 * a set of request flags with protectionEnabled and screenIsOn, and these decide when the camera
 * is opened, closed or retried. A one-second heartbeat applies pending detector and orientation
 * changes, retries a closed camera, saves data about every three minutes and queues an upload
 * about every fifteen minutes. Broadcasts drive the same flags, and a screen-off takes effect
 * after a five-second delay.
 */
package org.drasalix.myopia.kotlin.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Size
import android.view.WindowManager

import kotlinx.coroutines.Deferred

import org.drasalix.myopia.java.camera.DrasaLixCameraControl
import org.drasalix.myopia.java.ui.CameraPreviewView
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.getDisplayRotation
import org.drasalix.myopia.kotlin.core.extensions.launchPeriodicAsync
import org.drasalix.myopia.kotlin.core.extensions.log
import org.drasalix.myopia.kotlin.data.MeasurementArchive
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.data.MeasurementStreamExtra
import org.drasalix.myopia.kotlin.data.worker.WorkerDataManager
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.presentation.DrasaLixTransientActivity
import org.drasalix.myopia.kotlin.receivers.DrasaLixServiceReceiver
import org.drasalix.myopia.kotlin.receivers.unregister
import org.drasalix.myopia.kotlin.utils.Notifications

/**
 * Main DrasaLix service.
 * Provides computer vision information to intervention view interface.
 * Uses camera 2 API for camera and face detection control.
 */
class DrasaLixService : Service() {

    /** Class for clients to access.  Because we know this service always runs in the same process as its clients, we don't deal with IPC. */
    inner class LocalBinder : Binder() {
        /**
         * Returns the enclosing service, so a client bound in the same process can call its public
         * methods directly.
         */
        fun getService(): DrasaLixService = this@DrasaLixService
    }

    /**
     * The same binder instance is handed to every client by onBind.
     */
    private val mBinder: IBinder = LocalBinder()  // Binder given to clients

    /**
     * Launched in init on the application scope, so it ticks from construction until destroy
     * cancels it.
     */
    private val heartBeat : Deferred<Unit>  // Activate service routines on a relatively high frequency (1 Hz)

    /**
     * Built in init, registered in onCreate with the filters it reports, and unregistered in
     * destroy.
     */
    private val broadcastReceiver: DrasaLixServiceReceiver  // Receive Screen-On/Screen-Off and app events

    /**
     * Starts true and is changed only by the screen on/off runnables. It gates heartbeat camera
     * work, camera reopening and the automatic enableProtection call in
     * updateServiceConfiguration.
     */
    private var screenIsOn = true
    /**
     * Written by the screen-off runnable, so the next screen-on can report to the intervention
     * view how many seconds the screen was off.
     */
    private var timestampScreenOff: Long = 0

    /**
     * Overwritten by each distance reading in onFaceDetected. After a face is lost, the last value
     * stays and is still passed to the intervention view.
     */
    private var faceDistance = 300.0F // Started by default at 300 until a face distance is detected

    companion object {

        /**
         * These codes are passed to ServiceStateInterface.onError through handleError. Only
         * STATUS_CODE_OK lets enableProtection go on to open the camera.
         */
        const val STATUS_CODE_NOT_STARTED_YET = 19

        const val STATUS_CODE_OK = 20

        const val ERROR_CODE_OVERLAY_PERMISSION = 21

        const val ERROR_CODE_CAMERA_PERMISSION = 22

        const val ERROR_CODE_GOOGLE_PLAY_UNAVAILABLE = 23

        const val ERROR_CODE_PLAY_SERVICES_UNAVAILABLE = 24

        const val ERROR_CODE_SURFACE_UNCONFIGURED = 25 // Camera preview surface does not exist yet

        const val ERROR_CODE_DETECTOR_NOT_OPERATIONAL = 26

        const val ERROR_CODE_OTHER = 27 // Undefined generic error code

        /**
         * Heartbeat limits are counted in one-second beats, and a counter must exceed its limit.
         * With 3, a pending orientation change is applied on the fourth beat with the camera open.
         */
        private const val SCREEN_ORIENTATION_CHANGE_INTERVAL = 3

        /**
         * Counts recorded frames with a face, not seconds. With 15, statistics are refreshed on
         * every 16th such frame.
         */
        private const val COMPUTE_MEAN_VALUES_INTERVAL = 15

        /**
         * With 5, a busy-camera retry calls resumeCamera on the sixth beat, and again every sixth
         * beat while the flag stays set.
         */
        private const val CAMERA_ENABLE_DISABLE_INTERVAL = 5

        /**
         * With 30, the camera is reopened after 31 beats with protection enabled, the screen on
         * and the camera closed.
         */
        private const val CHECK_CAMERA_RUNNING_INTERVAL = 30

        /**
         * These are indices into both the detector's distance array and calibrationFactors: index
         * 0 holds the head-size estimate and index 1 the IPD estimate.
         */
        const val CALIBRATION_FACTOR_IPD = 1

        const val CALIBRATION_FACTOR_HEAD = 0

        const val CALIBRATION_DISTANCE = 300.0F // Factory calibration

        const val FALLBACK_DISTANCE = 60.0F

        /**
         * Replaced by a new manager on each screen-on and unregistered on screen-off.
         * onFrameProcessed, the blink branch and the screen-off runnable read it without checks,
         * so onCreate must assign it first.
         */
        private lateinit var sensorManager: DrasaLixSensorManager

        /**
         * Holds two multipliers, indexed by CALIBRATION_FACTOR_HEAD and CALIBRATION_FACTOR_IPD,
         * and reloaded per profile in updateServiceConfiguration. Example: a raw head-based
         * distance of 250 with a factor of 1.2 gives a faceDistance of 300.
         */
        private var calibrationFactors: List<Float> = listOf(1.0F, 1.0F)

        /**
         * Assigned in onCreate and on a profile-change broadcast. saveDataLocally, updateArchive,
         * the heartbeat upload and LendingMode.start all read it, so none of them may run before
         * onCreate.
         */
        private lateinit var archive: MeasurementArchive

        /**
         * Set in onCreate and cleared in onDestroy, so isInstanceCreated reports whether a service
         * object is currently alive.
         */
        private var mInstance: DrasaLixService? = null

        fun isInstanceCreated() : Boolean {
            return mInstance != null
        }

        /**
         * Lives in the companion, so its state and stream persist beyond a single service instance
         * within the process.
         */
        private var lendingMode: LendingMode = LendingMode()

        fun getLendingMode() = lendingMode

        /**
         * The daily stream is created with second argument 0, while lending streams use 1.
         * onCreate replaces this initial value with the archive's stream for today.
         */
        private var todayStream = MeasurementStream(App.currentProfile.profileCode, 0)

        fun getTodayStream() = todayStream

        /**
         * Public and mutable. It is filled only in face detector mode 2 and is reset by
         * clearBlinkStream and by onCreate.
         */
        var blinkStream = MeasurementStreamExtra(App.currentProfile.profileCode)

        /**
         * Replaces today's stream in memory with a fresh one for the current profile. The old
         * stream is not saved first.
         */
        fun clearTodayStream() {
            todayStream = MeasurementStream(App.currentProfile.profileCode, 0)
        }

        fun clearBlinkStream() {
            blinkStream = MeasurementStreamExtra(App.currentProfile.profileCode)
        }

        private lateinit var windowManager: WindowManager

        private lateinit var screenToggleHandler : Handler

        private lateinit var sensorInterface : DrasaLixSensorManager.SensorReadingInterface

        /* Synchronized methods */

        @Synchronized fun saveDataLocally() {
            // Saves today's stream, then on a new day starts a fresh stream for the archive's
            // profile and adds it to the archive. The lending stream is also saved while lending
            // is active. It is synchronized on the companion, like the profile-change swap, so the
            // two do not interleave.
            val currentArchive = archive
            todayStream.save()

            // isNewDay is checked only after the save, so the old day's last samples are written
            // before its stream is replaced.
            if (currentArchive.isNewDay()) {
                todayStream = MeasurementStream(archive.profileCode, 0)
                archive.addStreamAndSave(todayStream)
            }

            if (lendingMode.isActive)
                lendingMode.stream.save()
        }

        /**
         * After an upload, marks today's stream so later uploads start after the uploaded samples.
         * This happens only while a service exists and the uploaded stream corresponds to today's.
         * Example: an uploaded stream of 120 samples sets the start id to 120, saves, and returns
         * true. Otherwise it returns false and leaves today's stream untouched.
         */
        @Synchronized fun updateStreamSampleIdToUploadFrom(uploadedStream : MeasurementStream) : Boolean {
            if (isInstanceCreated() && uploadedStream.correspondsTo(todayStream)) {
                todayStream.setSampleIdToUploadFrom(uploadedStream.size())
                App.log("MeasurementStream: subStream end to ${uploadedStream.size()}")
                todayStream.save()
                return true
            }

            return false
        }

        /**
         * Accepts a replacement archive only when its profile matches the current one, so an
         * archive loaded for another profile does not replace the current archive.
         */
        @Synchronized fun updateArchive(archive: MeasurementArchive) {
            if (DrasaLixService.archive.profileCode == archive.profileCode)
                DrasaLixService.archive = archive
        }
    }

    // State pattern interface with DrasaLix view renderer
    interface ServiceStateInterface {

        /**
         * Receives true only when, after a scheduled detector change, the control reports mode 2.
         */
        fun onUpdateInterface(enableUI: Boolean)

        /**
         * Each call comes from handleError, which then calls disableProtection.
         */
        fun onError(errorCode: Int)

        fun onProtectionEnabled()

        fun onProtectionDisabled()

        /**
         * Called for each frame with a face and a positive distance, after the sample has been
         * stored.
         */
        fun onFaceDetected(distance: Float, light: Float)

        /**
         * Receives the lending stream instead of today's stream while lending is active.
         */
        fun onMeanValuesComputed(dayStream: MeasurementStream)
    }

    /**
     * Follows the preview TextureView's surface lifecycle. The camera is opened only once this
     * surface exists.
     */
    private val previewSurfaceInterface = object : CameraPreviewView.CameraPreviewSurfaceStateInterface {

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {

            // Completes an enableProtection that had to add the preview view first. Without this
            // step the camera would stay closed after the surface appeared.
            if (requestOpenCameraInProgress && cameraControl?.isCameraOpen() == false) {
                App.log("Calling openCamera() from onSurfaceTextureAvailable()")
                openCamera()
            }
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            cameraControl?.let {
                // A size change is treated as a possible rotation. When the camera's rotation
                // differs from the display's, the heartbeat applies the new rotation a few beats
                // later.
                scheduleDisplayOrientationChange = (it.getDisplayRotation() != getDisplayRotation())

                if (protectionEnabled && screenIsOn && !it.isCameraOpen())
                    // An active surface change might interrupt camera on CameraBusy exception after preview surface swipe
                    requestOpenCameraAfterItWasBusy = true
            }
        }

        // Releasing also sets cameraControl to null. The next heartbeat with protection on and the
        // screen on then rebuilds it through updateServiceConfiguration.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            App.log("Calling releaseCamera() from onSurfaceTextureDestroyed()")
            releaseCamera()

            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    private val cameraStateInterface = object : DrasaLixCameraControl.CameraStateInterface {

        // Protection counts as enabled only when one of the three request flags asked for this
        // open. All three flags are cleared afterwards in either case.
        override fun onOpened(camera: CameraDevice) {

            if (requestOpenCameraInProgress || requestOpenCameraTheNextTimeScreenIsOn || requestOpenCameraAfterItWasBusy) {
                App.log("Setting protectionEnabled to true from onOpened()")
                protectionEnabled = true

                if (lendingMode.isActive)
                    // In lending mode the notification uses type 4 with the lending stream's
                    // totals; otherwise it uses the profile's notification type with today's
                    // totals.
                    Notifications.updateForegroundServiceOngoingNotification(
                        applicationContext,
                        4,
                        lendingMode.stream.totalTimeMin,
                        lendingMode.stream.meanDistance
                    )
                else
                    Notifications.updateForegroundServiceOngoingNotification(
                        applicationContext,
                        App.currentProfile.ongoingNotificationType,
                        todayStream.totalTimeMin,
                        todayStream.meanDistance
                    )

                serviceState?.onProtectionEnabled()
            }

            // Clearing the flags here keeps a later open, made for another reason, from repeating
            // the enable steps.
            requestOpenCameraTheNextTimeScreenIsOn = false

            requestOpenCameraAfterItWasBusy = false

            requestOpenCameraInProgress  = false
        }

        override fun onDisconnected(camera: CameraDevice) {
            App.log("Camera state callback: camera disconnected: ${camera.id}")
            // cameraWasJustDisconnected lets onCameraAvailable reopen the camera once every camera
            // id is free again.
            Notifications.updateForegroundServiceOngoingNotification(applicationContext, 6)
            cameraWasJustDisconnected = true
            interventionView?.hide()
        }

        override fun onClosed(camera: CameraDevice) {
            interventionView?.hide()

            // During shutdown the method returns before touching protectionEnabled or any flag.
            // requestCloseCameraForShutdown therefore stays true, which also keeps the heartbeat
            // from retrying.
            if (requestCloseCameraForShutdown)
                return

            // Only a close requested by disableProtection turns protection off. A close caused by
            // screen-off leaves protectionEnabled true, so screen-on reopens the camera.
            if (requestCloseCameraToDisableProtection) {
                App.log("Setting protectionEnabled to false from onClosed()")
                Notifications.updateForegroundServiceOngoingNotification(applicationContext, 1)
                serviceState?.onProtectionDisabled()
                protectionEnabled = false
            }

            // A close caused by screen-off shows notification type 5 while the service waits for
            // the screen to come back on.
            if (requestOpenCameraTheNextTimeScreenIsOn)
                Notifications.updateForegroundServiceOngoingNotification(applicationContext, 5)

            requestCloseCameraToDisableProtection = false

            requestCloseCameraForShutdown = false
        }

        override fun onError(camera: CameraDevice, error: Int) {
            App.log("Camera state callback: camera ${camera.id} error: $error")
            // handleError reports the error and then calls disableProtection.
            handleError(error)
            interventionView?.hide()
            requestOpenCameraInProgress = false
        }
    }

    /**
     * Holds the ids of cameras reported unavailable. onCameraUnavailable adds an id only once, and
     * onCameraAvailable removes it.
     */
    private val unavailableCameraIds = ArrayList<String>()

    private val cameraAvailabilityInterface = object : DrasaLixCameraControl.CameraAvailableInterface {

        override fun onCameraAvailable(cameraId: String) {

            unavailableCameraIds.remove(cameraId)

            // Reopening waits until no camera id is still unavailable. It also requires a previous
            // disconnect, protection on, a closed camera and the screen on. The busy flag is set
            // first, so that onOpened re-enables protection.
            if (unavailableCameraIds.isEmpty()) {
                if (cameraWasJustDisconnected && protectionEnabled && cameraControl?.isCameraOpen() == false) {
                    if (screenIsOn) {
                        requestOpenCameraAfterItWasBusy = true
                        cameraWasJustDisconnected = false
                        App.log("Calling resumeCamera() from onCameraAvailable()")
                        resumeCamera()
                    }
                }
            }
        }

        override fun onCameraUnavailable(cameraId: String) {
            if (!unavailableCameraIds.contains(cameraId))
                unavailableCameraIds.add(cameraId)
        }

        override fun onCameraError(cameraId: String, errorTag: String) {
            // Maps the camera control's error tags to service error codes. Any other tag is
            // ignored.
            when (errorTag) {
                "fake_surface_id" -> handleError(ERROR_CODE_SURFACE_UNCONFIGURED)
                "fake_camera_id" -> handleError(ERROR_CODE_CAMERA_PERMISSION)
                "camera_busy_id" -> handleError(ERROR_CODE_OTHER)
            }
        }
    }

    /**
     * Passed to the intervention view with every frame. It is set by the sensor interface created
     * in onCreate.
     */
    private var proximity = false // Updated by the proximity sensor

    private val faceDetectionInterface = object : DrasaLixCameraControl.FaceDetectionInterface {

        // The mode picks which distance estimate to use. A result with any other mode leaves
        // faceDistance unchanged but still counts as a face. Example: mode 1 with distances [280,
        // 310] and factors [1.0, 1.1] gives 310 × 1.1 = 341.
        override fun onFaceDetected(result: Bundle) {
            when(result.getInt("detectionResultMode")) {
                0 -> {    // Head size based distance
                    result.getFloatArray("detectionResultDistance")?.let {
                        faceDistance = it[CALIBRATION_FACTOR_HEAD] * calibrationFactors[CALIBRATION_FACTOR_HEAD]
                    }
                }
                1 -> {    // IPD based distance
                    result.getFloatArray("detectionResultDistance")?.let {
                        faceDistance = it[CALIBRATION_FACTOR_IPD] * calibrationFactors[CALIBRATION_FACTOR_IPD]
                    }
                }
                2 -> {  // Keeps track of eye opening/closing and blinks
                    result.getFloatArray("detectionResultDistance")?.let {
                        faceDistance = it[CALIBRATION_FACTOR_HEAD] * calibrationFactors[CALIBRATION_FACTOR_HEAD]
                    }
                    // A blink sample needs both the probability and position arrays. If either is
                    // missing, no sample is added, though the distance above is still updated.
                    result.getFloatArray("detectionResultProbability")?.let { probability ->
                        result.getFloatArray("detectionResultPosition")?.let { position ->
                            blinkStream.add(
                                probability[0],
                                position[0],
                                position[1],
                                probability[1],
                                position[2],
                                position[3],
                                faceDistance,
                                sensorManager.getLightReading()
                            )
                        }
                    }
                }
            }

            // faceLost is cleared before onFrameProcessed, which skips recording while it is true.
            faceLost = false
            onFrameProcessed()
        }

        // Still calls onFrameProcessed, so the intervention view receives the lost state along
        // with the last distance.
        override fun onFaceLost() {
            faceLost = true
            onFrameProcessed()
        }
    }

    /**
     * Set by onSurfaceTextureSizeChanged. The heartbeat counts beats on it before reconfiguring
     * the camera.
     */
    private var scheduleDisplayOrientationChange = false // Schedule preview change after the face analyzer is stopped
    private var counterScheduledDisplayOrientationChange = 0

    /**
     * When this is set, the next heartbeat with the camera open reconfigures the detector with
     * requestedFaceDetectorMode and then clears the flag.
     */
    private var scheduleFaceDetectorModeChange = false
    private var requestedFaceDetectorMode = 0

    /**
     * Posted on the main-looper handler. The receiver cancels pending runnables, so only the
     * latest screen transition runs.
     */
    private val screenOnRunnable = Runnable {
        // Screen on might be triggered by any kind of action from the user, even simply checking the phone
        App.log("Screen ON")

        // The check makes a repeated screen-on harmless: it neither records a second on event nor
        // creates another sensor manager.
        if (!screenIsOn) {
            screenIsOn = true
            if (lendingMode.isActive)
                lendingMode.stream.addScreenOnOff(1)
            else
                todayStream.addScreenOnOff(1)
            sensorManager = DrasaLixSensorManager(this, sensorInterface)
            interventionView?.setScreenSwitched(screenIsOn, Localization.secondsSince(timestampScreenOff))
        }

        // The camera is reopened even if the screen was already marked on, as long as protection
        // is enabled and the camera is not open.
        if (protectionEnabled && cameraControl?.isCameraOpen() != true) {
            App.log("Calling openCamera() from screenOnRunnable")
            openCamera()
        }

        sendBroadcast(Intent("sendTransientActivityBack"))
    }

    /**
     * Runs 5 seconds after ACTION_SCREEN_OFF, unless a user-present event or another screen-off
     * cancels it first.
     */
    private val screenOffRunnable = Runnable {
        App.log("Screen OFF")

        if (screenIsOn) {
            screenIsOn = false
            timestampScreenOff = System.currentTimeMillis()
            if (lendingMode.isActive)
                lendingMode.stream.addScreenOnOff(0)
            else
                todayStream.addScreenOnOff(0)
            sensorManager.unregister()
            interventionView?.setScreenSwitched(screenIsOn)
        }

        // requestOpenCameraTheNextTimeScreenIsOn is set before closing, so onClosed keeps
        // protection enabled and onOpened re-enables it after the screen comes back on.
        cameraControl?.let {
            if (it.isCameraOpen()) {
                requestOpenCameraTheNextTimeScreenIsOn = true
                closeCamera()
            }
        }
    }

    /**
     * Each counter advances once per beat, except counterComputeMeanValues, which advances once
     * per recorded frame.
     */
    private var counterSaveArchiveLocally = 0
    private var counterSyncDataWithServer = 0
    private var counterComputeMeanValues = 0
    private var counterScheduleOpenCameraAfterItWasBusy = 0
    private var counterCheckCameraRunning = 0

    init {
        // Runs every 1000 ms. Camera work happens only while protection is enabled and the screen
        // is on, but the save and sync counters advance on every beat.
        heartBeat = App.applicationScope.launchPeriodicAsync(1000L) {

            if (protectionEnabled && screenIsOn) {

                cameraControl?.let {
                    if (it.isCameraOpen()) {
                        // Apply a pending display orientation change after a few beats
                        if (scheduleDisplayOrientationChange) {
                            counterScheduledDisplayOrientationChange++
                            if (counterScheduledDisplayOrientationChange > SCREEN_ORIENTATION_CHANGE_INTERVAL) {
                                scheduleDisplayOrientationChange = false
                                // The frame processor is released before the rotation is changed
                                // and the detector is reset to mode 0, then the preview resumes.
                                // The new rotation is recorded in the active stream.
                                it.releaseFrameProcessor()
                                it.setDisplayRotation(getDisplayRotation())
                                it.configureFaceDetector(faceDetectionInterface, 0)
                                it.resumePreview()
                                if (lendingMode.isActive)
                                    lendingMode.stream.addDisplayRotation(it.getDisplayRotation())
                                else
                                    todayStream.addDisplayRotation(it.getDisplayRotation())
                            }
                        } else
                            counterScheduledDisplayOrientationChange = 0

                        // The change is applied once, on the first beat with the camera open after
                        // it is requested.
                        if (scheduleFaceDetectorModeChange) {
                            scheduleFaceDetectorModeChange = false
                            it.releaseFrameProcessor()
                            it.configureFaceDetector(faceDetectionInterface, requestedFaceDetectorMode)
                            it.resumePreview()
                            serviceState?.onUpdateInterface(it.getFaceDetectorMode() == 2)
                        }
                    } else {
                        // Retry opening the camera after it was busy
                        if (requestOpenCameraAfterItWasBusy && !requestCloseCameraForShutdown) {
                            counterScheduleOpenCameraAfterItWasBusy++
                            if (counterScheduleOpenCameraAfterItWasBusy > CAMERA_ENABLE_DISABLE_INTERVAL) {
                                // resumeCamera does not open the camera itself; it only starts the
                                // transient activity when that activity is not visible.
                                if (!it.isCameraOpen() && protectionEnabled) {
                                    App.log("Trying to restart camera after it was busy.")
                                    resumeCamera()
                                }
                                counterScheduleOpenCameraAfterItWasBusy = 0
                            }
                        }

                        // Restart the camera if it stopped unexpectedly
                        if (protectionEnabled) {
                            // Only beats with protection on and the camera closed advance this
                            // counter. Beats with the camera open neither advance nor reset it, so
                            // closed periods add up until an attempt resets it.
                            counterCheckCameraRunning++
                            if (counterCheckCameraRunning > CHECK_CAMERA_RUNNING_INTERVAL) {
                                App.log("Trying to restart camera after unexpected interruption")
                                openCamera()
                                counterCheckCameraRunning = 0
                            }
                        }
                    }
                } ?: run {
                    // protectionEnabled is true on this path, so the rebuild creates the preview
                    // and camera control without calling enableProtection. The one exception is a
                    // profile of type NONE, which disables protection. Later beats then open the
                    // camera through the retry paths.
                    App.log("Calling updateServiceConfiguration() from heartBeat")
                    updateServiceConfiguration()
                }
            } else {
                // Reset all counters while protection is disabled or the screen is off
                counterScheduledDisplayOrientationChange = 0
                counterScheduleOpenCameraAfterItWasBusy = 0
                counterComputeMeanValues = 0
                counterCheckCameraRunning = 0
            }

            // 60 * 3 is 180 beats. Because of the strict comparison, saving happens on beat 181,
            // about every three minutes.
            counterSaveArchiveLocally++

            if (counterSaveArchiveLocally > 60 * 3) {
                counterSaveArchiveLocally = 0
                saveDataLocally()
            }

            // After more than 900 beats, about fifteen minutes, an upload worker is queued for the
            // lending profile or the archive's profile.
            counterSyncDataWithServer++

            if (counterSyncDataWithServer > 60 * 15) {
                counterSyncDataWithServer = 0
                if (lendingMode.isActive)
                    WorkerDataManager.enqueueUploadDataWorker(this, lendingMode.profileCode, true)
                else
                    WorkerDataManager.enqueueUploadDataWorker(this, archive.profileCode)
            }
        }

        // The parent onReceive runs first for every action before the cases below.
        broadcastReceiver = object : DrasaLixServiceReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                super.onReceive(context, intent)

                when (intent.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        App.log("Received broadcast: KEY_SCREEN_OFF")
                        // Both runnables are cancelled first, so only the newest screen event
                        // takes effect.
                        screenToggleHandler.removeCallbacks(screenOnRunnable)
                        screenToggleHandler.removeCallbacks(screenOffRunnable) // There might be a runnable waiting
                        // Screen off is handled with a delay
                        screenToggleHandler.postDelayed(screenOffRunnable, 5000)
                    }

                    // Cancelling a pending screen-off means a quick off/on within 5 seconds leaves
                    // the camera running. A closed camera is brought back here through
                    // resumeCamera rather than through screenOnRunnable.
                    Intent.ACTION_USER_PRESENT -> {
                        App.log("Received broadcast: KEY_USER_PRESENT")
                        // Remove runnables waiting to turn this back on again!
                        screenToggleHandler.removeCallbacks(screenOnRunnable)
                        screenToggleHandler.removeCallbacks(screenOffRunnable)
                        // A local copy, so the check works on one read of the mutable property.
                        val cameraControl = cameraControl
                        cameraControl?.let {
                            if (!it.isCameraOpen())
                                resumeCamera()
                        }

                        saveDataLocally()
                    }

                    "logout_requested" -> {
                        // Saves, queues an upload for the archive's profile, then calls
                        // destroy(false), which also stops the watchdog.
                        App.log("Received broadcast: KEY_LOGOUT")
                        saveDataLocally()
                        WorkerDataManager.enqueueUploadDataWorker(this@DrasaLixService, archive.profileCode)
                        destroy(false)
                    }

                    "broadcast_change_profile" -> {
                        App.log("Received broadcast: KEY_NEW_LOGIN")
                        saveDataLocally()
                        // After the old profile's data is saved, the archive and today's stream
                        // are swapped under the companion lock that saveDataLocally also uses.
                        synchronized(DrasaLixService) {
                            archive = MeasurementArchive(App.currentProfile.profileCode)
                            todayStream = archive.getTodayStreamOrEmpty()
                            todayStream.addDisplayRotation(getDisplayRotation())
                            archive.addStreamAndSave(todayStream)
                        }
                    }

                    "broadcast_settings" -> {
                        App.log("Received broadcast: KEY_UPDATE_CONFIGURATION")
                        updateServiceConfiguration()
                    }

                    "resumeCameraScreenOn" -> {
                        App.log("Received broadcast: KEY_RESUME_CAMERA_SCREEN_ON")

                        // Posts the screen-on runnable only when a camera control exists and its
                        // camera is closed.
                        cameraControl?.let {
                            if (!it.isCameraOpen())
                                screenToggleHandler.post(screenOnRunnable)
                        }
                    }

                    Intent.ACTION_SHUTDOWN -> {
                        App.log("Received broadcast: KEY_SHUTDOWN")
                        // The flag is set before closing, so onClosed returns early and the
                        // heartbeat does not retry.
                        requestCloseCameraForShutdown = true
                        closeCamera()
                    }
                }
            }
        }
    }

    /** ALL VARIABLES */

    private var cameraControl: DrasaLixCameraControl? = null

    /**
     * Created once in updateServiceConfiguration. enableProtection adds it to the window manager
     * when its surface is not available yet.
     */
    private var cameraPreviewView: CameraPreviewView? = null

    /**
     * Created only for a non-empty profile, and updated in place on later configuration calls.
     */
    private var interventionView: InterventionView? = null

    /**
     * Every use is a null-checked call, so state events are dropped while no client is attached.
     */
    private var serviceState: ServiceStateInterface? = null

    fun setServiceStateInterface(serviceState: ServiceStateInterface?) {
        this.serviceState = serviceState
    }

    /**
     * Set by the face detection callbacks. While it is true, onFrameProcessed records nothing.
     */
    private var faceLost = false

    /**
     * Every assignment, including those from camera callbacks, is mirrored into shared
     * preferences.
     */
    var protectionEnabled = false
        set(value) {
            field = value
            App.sharedPreferencesManager.eyeProtectionEnabled = value
        }

    /**
     * These flags record why the camera is being opened or closed. They are set before the
     * asynchronous request and read and cleared in onOpened and onClosed, which decide whether
     * protectionEnabled changes.
     */
    private var requestOpenCameraInProgress = false
    private var requestOpenCameraAfterItWasBusy = false
    private var requestOpenCameraTheNextTimeScreenIsOn = false
    private var requestCloseCameraToDisableProtection = false
    private var requestCloseCameraForShutdown = false
    private var cameraWasJustDisconnected = false

    /** Service methods */

    private fun enableProtection()  {
        // Read once, because each read of the property re-runs all the permission checks.
        val statusOrErrorCode = this.statusOrErrorCode

        if (statusOrErrorCode == STATUS_CODE_OK) {
            // Set only when a camera control exists and its camera is closed. With no control, the
            // comparison against false yields false.
            requestOpenCameraInProgress = cameraControl?.isCameraOpen() == false

            cameraControl?.let { cc ->
                if (!cc.isCameraOpen()) {
                    // With the surface ready, the camera opens now. Otherwise the preview view is
                    // added, and onSurfaceTextureAvailable opens the camera once the surface
                    // exists.
                    cameraPreviewView?.let { cpv ->
                        if (cpv.surfaceTextureAvailable) {
                            App.log("Calling openCamera() from enableProtection()")
                            openCamera()
                        } else
                            cpv.add(windowManager)
                    }
                }
            }
        } else
            handleError(statusOrErrorCode)
    }

    fun disableProtection() {
        // True only when a camera is open. In that case protection is turned off later in
        // onClosed; otherwise it is turned off here at once.
        requestCloseCameraToDisableProtection = cameraControl?.let {
            if (it.isCameraOpen())
                true
            else
                false
        } ?: false

        if (requestCloseCameraToDisableProtection) {
            App.log("Calling closeCamera() from disableProtection()")
            closeCamera()
        } else {
            App.log("")
            Notifications.updateForegroundServiceOngoingNotification(applicationContext, 1)
            protectionEnabled = false
        }
    }

    /**
     * Camera permission is checked on every call. A start failure releases the camera control and
     * reports ERROR_CODE_OTHER, which also disables protection.
     */
    private fun openCamera() {

        if (PermissionManager.checkCameraPermission(this)) {
            try {
                cameraControl?.let {
                    if (!it.isCameraOpen())
                        it.start()
                }
            } catch (e: Exception) {
                App.log("Camera start exception: ${e.message}")
                releaseCamera()
                handleError(ERROR_CODE_OTHER)
            }
        }
        else
            handleError(ERROR_CODE_CAMERA_PERMISSION)
    }

    /**
     * Starts the transient activity as a new task when it is not visible. A failure to start it is
     * only logged.
     */
    private fun resumeCamera() {

        // Start transient activity, even though it might most likely be already running
        if (!DrasaLixTransientActivity.isVisibleOnScreen) {
            try {
                startActivity(Intent(this, DrasaLixTransientActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("drasaLixAction", "startedFromDrasaLixService"))
            } catch (e: Exception) {
                App.log("Error starting transient activity: ${e.message}")
            }
        }
    }

    /**
     * Only stops the camera and keeps the control, so the camera can be reopened without
     * rebuilding the control.
     */
    private fun closeCamera() {
        cameraControl?.let {
            if (it.isCameraOpen())
                it.stop()
        }
    }

    /**
     * After a release the control is null, so a new one must be built through
     * updateServiceConfiguration. If release throws, the reference is kept.
     */
    private fun releaseCamera() {

        cameraControl?.let {
            try {
                it.release()
                cameraControl = null
            } catch (ex: Exception) {
                App.log("Camera was already released: ${ex.message}")
            }
        }
    }

    /**
     * This getter and the ones below fall back to false, 0 or Size(0, 0) while no camera control
     * exists.
     */
    fun isCameraOpen() : Boolean {
        cameraControl?.let {
            return it.isCameraOpen()
        }

        return false
    }

    val cameraFPS: Int get() {
        cameraControl?.let {
            return it.getFPS()
        }

        return 0
    }

    val cameraPreviewSize: Size get() {
        cameraControl?.getPreviewSize()?.let {
            return it
        }

        return Size(0, 0)
    }

    fun getFaceDetectorMode(): Int {
        cameraControl?.let {
            return it.getFaceDetectorMode()
        }

        return 0
    }

    val faceDetectorFPS: Float get() {
        cameraControl?.let {
            return it.getFaceDetectorFPS()
        }

        return 0.0F
    }

    // 1) Process the measurement data

    // 2) Update notification only if mean values were computed

    // 3) Update UI

    private fun onFrameProcessed() {

        // The light sensor is read for every frame, including frames without a face, because the
        // intervention view is updated every time.
        val lightReading = sensorManager.getLightReading()

        // Only record when a face with a valid distance is detected
        if (!faceLost && faceDistance > 0.0F) {

            if (lendingMode.isActive)
                lendingMode.stream.add(faceDistance, lightReading)
            else
                todayStream.add(faceDistance, lightReading)

            // Example: the counter climbs from 1 to 16. On the 16th recorded frame, statistics are
            // recomputed and the counter returns to 0.
            counterComputeMeanValues++
            if (counterComputeMeanValues > COMPUTE_MEAN_VALUES_INTERVAL) {
                counterComputeMeanValues = 0

                if (lendingMode.isActive) {
                    lendingMode.stream.updateStatistics()

                    Notifications.updateForegroundServiceOngoingNotification(
                        applicationContext,
                        4,
                        lendingMode.stream.totalTimeMin,
                        lendingMode.stream.meanDistance
                    )
                    serviceState?.onMeanValuesComputed(lendingMode.stream)

                    // Once the lending stream's total minutes reach the lending duration, the view
                    // is told again at each later recompute.
                    if (lendingMode.stream.totalTimeMin >= lendingMode.duration)
                        interventionView?.triggerLendDeviceTimeExceeded(lendingMode.duration)

                } else {
                    todayStream.updateStatistics()

                    Notifications.updateForegroundServiceOngoingNotification(
                        applicationContext,
                        App.currentProfile.ongoingNotificationType,
                        todayStream.totalTimeMin,
                        todayStream.meanDistance
                    )
                    serviceState?.onMeanValuesComputed(todayStream)
                }

                interventionView?.onMeanValuesComputed(lightReading)
            }

            serviceState?.onFaceDetected(faceDistance, lightReading)
        }

        // The intervention view is updated for every frame, with or without a face, using the
        // active stream's total minutes.
        if (lendingMode.isActive)
            interventionView?.onUpdateData(faceDistance, lightReading, lendingMode.stream.totalTimeMin, faceLost, proximity)
        else
            interventionView?.onUpdateData(faceDistance, lightReading, todayStream.totalTimeMin, faceLost, proximity)
    }

    // Procedure required by service started when asked and when config changes

    fun updateServiceConfiguration(autoStartProtection : Boolean = true) {
        // Called with false from onCreate, and with the default true from the heartbeat when the
        // control is missing, on a settings broadcast, and on a reboot or watchdog start. Each run
        // creates only what is missing and reuses the existing views and control.
        App.log("updateServiceConfiguration()")

        /** Create an InterventionView for a non-empty profile or update the existing one */

        val currentProfile = App.currentProfile

        if (!currentProfile.isEmpty())   {
            interventionView?.let {
                it.updateInterventionConfiguration(currentProfile)
            } ?: run {
                interventionView = InterventionView(this, windowManager, currentProfile)
            }

            // Calibration is reloaded for the profile and device model on every call, but only for
            // a non-empty profile; an empty profile keeps the previous factors.
            calibrationFactors = App.sharedPreferencesManager.getCalibrationFromUserDataAccount(currentProfile.code, App.currentDeviceCharacteristics.makeAndModel)
        }

        /** Create a camera preview if it does not exist */

        cameraPreviewView ?: run {
            cameraPreviewView = CameraPreviewView(this, windowManager)
        }

        cameraPreviewView?.let {
            it.setCameraPreviewSurfaceStateInterface(previewSurfaceInterface)

            /** Create the DrasaLixCameraControl if it does not exist */

            if (cameraControl == null) {
                try {
                    // If building throws, cameraControl stays null and the exception is only
                    // printed. The next heartbeat with protection and the screen on calls this
                    // method again.
                    cameraControl = DrasaLixCameraControl.Builder(it.getCameraPreviewTextureView()).build()

                    cameraControl?.let { cc ->
                        cc.registerCamera2StateCallback(cameraStateInterface)
                        cc.registerCamera2AvailabilityCallback(cameraAvailabilityInterface)

                        cc.setDisplayRotation(getDisplayRotation())

                        // A new control starts with the device's default preview size and pixel
                        // angle and with detector mode 0.
                        preconfigureForBattery()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // A profile of type NONE disables protection unless a disabling close is already pending.
        // Otherwise protection starts only when it is off, no open is pending and the screen is
        // on.
        if (autoStartProtection) {
            if (App.currentProfile.protectionType == ProtectionType.NONE) {
                if (!requestCloseCameraToDisableProtection) {
                    App.log("Calling disableProtection() from autoStartProtection")
                    disableProtection()
                }
            }
            else if (!protectionEnabled && !requestOpenCameraInProgress && screenIsOn) {
                interventionView?.setShouldBeVisible(true)
                App.log("Calling enableProtection() from autoStartProtection")
                enableProtection()
            }
        }
    }

    /**
     * Switches to the given preview size, with the pixel angle derived for that size and detector
     * mode 2, so onFaceDetected also fills blinkStream. Does nothing while there is no camera
     * control.
     */
    fun preconfigureForBlinkCheck(previewSize: Size) {
        cameraControl?.let { cc ->
            cc.setPreviewSize(previewSize)
            cc.configureFaceDetector(faceDetectionInterface, 2) // Blink probability
            cc.setPreviewPixelAngle(App.currentDeviceCharacteristics.getPreviewPixelAngle(previewSize))
        }
    }

    /**
     * Mirrors preconfigureForBlinkCheck, but uses the device defaults and mode 0, so no blink
     * samples are recorded.
     */
    private fun preconfigureForBattery() {
        cameraControl?.let { cc ->
            cc.setPreviewSize(App.currentDeviceCharacteristics.previewSize)
            cc.setPreviewPixelAngle(App.currentDeviceCharacteristics.previewPixelAngle)
            cc.configureFaceDetector(faceDetectionInterface, 0)
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins. Example: with both the camera
     * and overlay permissions missing, the result is ERROR_CODE_CAMERA_PERMISSION.
     */
    val statusOrErrorCode : Int get() {
        return if (!PermissionManager.isGooglePlayInstalled(this))
            ERROR_CODE_GOOGLE_PLAY_UNAVAILABLE
        else if (!PermissionManager.isGooglePlayServicesInstalled(this))
            ERROR_CODE_PLAY_SERVICES_UNAVAILABLE
        else if (!PermissionManager.checkCameraPermission(this))
            ERROR_CODE_CAMERA_PERMISSION
        else if (!PermissionManager.checkOverlayPermission(this))
            ERROR_CODE_OVERLAY_PERMISSION
        else
            STATUS_CODE_OK
    }

    /** =====================
     *  SERVICE CREATION
     *  ===================== */

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Reconfiguration happens only on a reboot or watchdog start, and only when no open is pending
     * and the screen is marked on. START_REDELIVER_INTENT makes Android restart the service with
     * the last intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If service is started on the phone reboot or started by watchdog restart the protection
        if (intent?.getBooleanExtra("startedOnReboot", false) == true || intent?.getBooleanExtra("startedByWatchdog", false) == true) {
            if (!requestOpenCameraInProgress && screenIsOn)
                updateServiceConfiguration(true)
        }

        // Now whenever the service is start again by Android it will redeliver the latest Intent that it received
        return START_REDELIVER_INTENT
    }

    override fun onCreate() {
        super.onCreate()

        // Set first, so isInstanceCreated and updateStreamSampleIdToUploadFrom already see the
        // service during setup.
        mInstance = this

        App.currentProfile.let {
            synchronized(DrasaLixService) {
                // The archive must exist before any save. Today's stream is loaded or created,
                // records the current rotation and is saved into the archive.
                archive = MeasurementArchive(App.currentProfile.profileCode)
                todayStream = archive.getTodayStreamOrEmpty()
                todayStream.addDisplayRotation(getDisplayRotation())
                archive.addStreamAndSave(todayStream)
            }

            blinkStream = MeasurementStreamExtra(App.currentProfile.profileCode)
        }

        // A main-looper handler, so the screen runnables run on the main thread.
        screenToggleHandler = Handler(Looper.getMainLooper())

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        sensorInterface = object : DrasaLixSensorManager.SensorReadingInterface { // Reacts to step and proximity readings

            override fun onStepsReading(updateSteps: Int) {
                if (lendingMode.isActive)
                    lendingMode.stream.addStepCount(updateSteps)
                else
                    todayStream.addStepCount(updateSteps)
            }

            override fun onProximity(proximity: Boolean) {
                this@DrasaLixService.proximity = proximity
            }
        }

        // Must be created before the first frame or screen-off, since both read the sensor manager
        // without checks.
        sensorManager = DrasaLixSensorManager(this, sensorInterface)

        // Passing false keeps the camera closed during creation; protection starts only through
        // later configuration calls.
        updateServiceConfiguration(false)   // Creates the camera control without starting protection

        // Register broadcast. From Android 13 a receiver of the app's own actions must say it is
        // not exported (required when targeting API 34); before that the app's own signature
        // permission keeps other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // The receiver is registered after the configuration call above, so screen broadcasts
            // always find windowManager and the handler set.
            registerReceiver(broadcastReceiver, broadcastReceiver.getIntentFilters(), Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(broadcastReceiver, broadcastReceiver.getIntentFilters(), "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)

        // Start ongoing foreground notification
        startForeground(17544, Notifications.buildForegroundServiceOngoingNotification(applicationContext, 0))

        App.log("DrasaLixService onCreate()")
    }

    override fun onDestroy() {
        App.log("DrasaLixService onDestroy()")
        // Cleared before teardown, so isInstanceCreated already reports false while destroy runs.
        mInstance = null
        // From onDestroy() the watchdog stays scheduled so it can restart the service.
        destroy(true)
        super.onDestroy()
    }

    // Gracefully destroy service
    fun destroy(onDestroy : Boolean = false) {
        // Shared teardown for logout and onDestroy. Protection is disabled first, then the
        // notification, views, receiver, sensors and heartbeat are removed, and finally stopSelf
        // is called.
        App.log("DrasaLixService destroy()")

        if (!onDestroy) {
            App.stopServiceWatchdog(this)
        }

        // If a camera is open, this only requests the close. onClosed arrives later and then turns
        // protection off.
        disableProtection()

        // Remove ongoing notification
        Notifications.cancelOngoing()
        stopForeground(true)

        interventionView?.remove()

        cameraPreviewView?.remove(windowManager)

        broadcastReceiver.unregister(this)

        sensorManager.unregister()

        // Cancelling the heartbeat stops further periodic saves and upload queuing from this
        // instance.
        heartBeat.cancel()

        stopSelf()
    }

    /**
     * Every reported error also disables protection, closing the camera if it is open.
     */
    private fun handleError(errorCode: Int) {
        serviceState?.onError(errorCode)
        disableProtection()
    }

    /**
     * Kept in the companion, so it outlives each service; its uploads are queued with the caller's
     * context.
     */
    class LendingMode {
        /**
         * Set true only at the end of start, so samples go to the lending stream only after the
         * daily data has been saved.
         */
        var isActive = false
        var profileCode = 0
        /**
         * Measured in minutes and compared with the lending stream's totalTimeMin in
         * onFrameProcessed.
         */
        var duration = 15
        lateinit var stream : MeasurementStream

        /**
         * Creates a lending stream with type 1, saves the daily data and queues its upload, and
         * only then activates lending mode.
         */
        fun start(context: Context, profileCode: Int, durationMinutes: Int) {
            this.profileCode = profileCode
            this.duration = durationMinutes
            this.stream = MeasurementStream(profileCode, 1)
            saveDataLocally()
            WorkerDataManager.enqueueUploadDataWorker(context, archive.profileCode, false)
            isActive = true
        }

        /**
         * Does nothing when lending is inactive. Otherwise it saves, including the lending stream
         * while isActive is still true, queues an upload for the lending profile, and then
         * deactivates.
         */
        fun finish(context: Context) {
            if (isActive) {
                saveDataLocally()
                WorkerDataManager.enqueueUploadDataWorker(context, profileCode, true)
                isActive = false
            }
        }

        /**
         * Returns the live lending stream only when lending is active and a stream exists.
         * Otherwise it returns a new empty stream for the current profile that is never saved.
         */
        fun requireStream() : MeasurementStream {
            return if (isActive && ::stream.isInitialized)
                stream
            else
                MeasurementStream(App.currentProfile.profileCode, 1)
        }
    }
}
