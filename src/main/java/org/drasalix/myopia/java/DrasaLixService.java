/*
 * Runs eye protection inside a bound foreground service that keeps the camera, overlay views,
 * sensors and measurement archive alive while the app is in the background. Camera changes are
 * asynchronous: callers set one or more request flags and then call start or stop on the camera
 * control, and the camera state callbacks read those flags in onOpened and onClosed to finish the
 * change, notify the bound listener and clear them. A one-second countdown heartbeat copies the
 * latest face-detector result and averaged light into the intervention overlay and the streams,
 * computes means, retries a closed camera, and saves and uploads data on its own counters. A
 * broadcast receiver drives screen on/off handling, step counting alarms, lending mode, logout and
 * profile switches. The archive, the measurement streams, the shared preferences manager and the
 * calibration factors are static, so they are shared with static callers such as getTodayStream().
 */
package org.drasalix.myopia.java;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.hardware.camera2.CameraDevice;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.drasalix.myopia.R;
import org.drasalix.myopia.java.camera.DrasaLixCameraControl;
import org.drasalix.myopia.java.measurement.MeasurementArchive;
import org.drasalix.myopia.java.measurement.MeasurementStream;
import org.drasalix.myopia.java.ui.CalibrationView;
import org.drasalix.myopia.java.ui.CameraPreviewView;
import org.drasalix.myopia.java.ui.InterventionView;
import org.drasalix.myopia.java.utils.Localization;
import org.drasalix.myopia.java.utils.MeanFloat;
import org.drasalix.myopia.java.utils.Notifications;
import org.drasalix.myopia.java.utils.Utils;
import org.drasalix.myopia.kotlin.DrasaLixServiceWatchdog;
import org.drasalix.myopia.kotlin.WorkerDataManager;
import org.drasalix.myopia.kotlin.core.App;
import org.drasalix.myopia.kotlin.domain.models.ProtectionType;
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager;
import org.drasalix.myopia.kotlin.presentation.DrasaLixTransientActivity;
import org.drasalix.myopia.kotlin.receivers.DrasaLixServiceReceiver;

/**
 * Foreground service that runs eye protection: it measures the face distance with the camera,
 * drives the intervention overlay, logs measurements and notifies the main app of changes in its state.
 * Supports two frame rate modes. Uses low frame rate by default, and a high frame rate upon request.
 */
public class DrasaLixService extends Service {

    /**
     * Returns true from the moment onCreate stores the instance until onDestroy clears it, even
     * while stopService() is still tearing things down.
     */
    public static boolean isInstanceCreated() {
        return mInstance != null;
    }

    /**
     * Returns the static stream object that is current right now. saveArchiveLocally on a new day
     * and a profile switch both replace it, so a reference kept by a caller keeps pointing at the
     * old stream after either event.
     */
    public static MeasurementStream getTodayStream() {
        return todayStream;
    }


    /*********************************
     * Communicating with the service
     * *******************************/

    private static DrasaLixService mInstance;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Handed out by onBind, so in-process clients that bind to the service get the service object
     * itself and call its public methods directly, without any interprocess messaging.
     */
    public class LocalBinder extends Binder {
        public DrasaLixService getService() {
            // Return this instance so clients can call public methods
            return DrasaLixService.this;
        }
    }

    //Interface for communicating with the main app
    public interface serviceStateInterface {
        /**
         * Called by the heartbeat after a mean computation, with the lending stream while lending
         * mode is active and with today's stream otherwise.
         */
        void onMeanValuesComputed(MeasurementStream stream);
        /**
         * Called from the face detection callback on every detection, with the calibrated distance
         * and the latest raw (not averaged) light reading.
         */
        void onFaceDetected(Float distance, Float lux);
        /**
         * Sent from onOpened only when the camera was opened for an explicit enableProtection
         * request, not when it reopens after screen-on or a busy camera.
         */
        void onProtectionEnabled();
        /**
         * Sent from onClosed only when the close was requested by disableProtection.
         */
        void onProtectionDisabled();

        /**
         * Sent once the camera has actually reopened in high FPS mode, not when the change is
         * requested.
         */
        void onHighFPSEngaged();
        /**
         * Sent once the camera has closed after a disengage request, before it reopens at low
         * frame rate.
         */
        void onHighFPSDisengaged();

        /**
         * Sent while handling the logout broadcast, after the archive is saved and before the
         * service stops itself.
         */
        void onLogout();
        /**
         * Forwarded from the "calibration_requested" broadcast so the app can prompt the user.
         */
        void onCalibrationRequested();
        /**
         * Receives a fresh list holding the accepted head width factor first and the IPD factor
         * second.
         */
        void onCalibrationEnded(List<Float> calbrationFactors);

        /**
         * Sent from onOpened when the camera reopened for a calibration that engaged high FPS with
         * detector mode 2.
         */
        void onCalibrationStarted();
        /**
         * Receives either one of the ERROR_CODE constants or the raw error integer passed to the
         * camera state callback's onError.
         */
        void onError(int errorCode);
        /**
         * Sent before an asynchronous open or close starts, so the app can show that a change is
         * pending until the matching callback arrives.
         */
        void onStateChangeInitiated();
    }

    /**
     * Holds a single listener; a second call to the setter replaces the first, and while it is
     * null every event is silently dropped.
     */
    private DrasaLixService.serviceStateInterface serviceState = null;

    public void setServiceStateInterface(DrasaLixService.serviceStateInterface serviceState) {
        this.serviceState = serviceState;
    }

    /**************
     * Constructor
     * ************/
    public DrasaLixService() {}

    /*******************************************
     * Services class overrides
     ******************************************/
    @Override
    public void onCreate() {
        // Order matters below: handlers and rotation must exist before updateServiceConfiguration
        // builds views, and the archive must be loaded before the heartbeat starts writing to its
        // streams.
        Utils.Log("DrasaLixService onCreate()");

        super.onCreate();
        // Stored before anything else so isInstanceCreated() already reports true while the rest
        // of setup runs.
        mInstance = this;

        // Stored in a static field, because the calibration callbacks and
        // updateServiceConfiguration read calibration data through it.
        mSharedPreferences = ServerSharedPreferencesManager.getInstance(getApplication());

        // Both handlers post to the main looper, but screen on/off runnables go only through
        // presentHandler, so removeCallbacks on it cancels pending screen handling without
        // touching work posted through runOnUiThread.
        uiHandler = new Handler(Looper.getMainLooper());
        presentHandler = new Handler(Looper.getMainLooper());
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 200);
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // From API 30 the rotation is read through a window context created for the overlay window
        // type on the default display; older versions read it from the window manager's default
        // display.
        if (Build.VERSION.SDK_INT >= 30) {
            windowContext = this.createDisplayContext(displayManager.getDisplay(Display.DEFAULT_DISPLAY)).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
            displayRotation = windowContext.getDisplay().getRotation();
        } else {
            displayRotation = windowManager.getDefaultDisplay().getRotation();
        }

        // Passing false builds the overlay, preview view and camera control and loads calibration,
        // but does not enable or disable protection here.
        updateServiceConfiguration(false);

        // The archive is keyed by the current profile id; both streams then record the current
        // rotation so their samples can be related to the display orientation.
        archive = new MeasurementArchive(App.currentProfile.getProfileId());
        archive.load();
        nowStream = archive.getMostRecentStreamOrEmpty();
        nowStream.addDisplayRotation(displayRotation);
        todayStream = archive.getTodayStreamOrEmpty();
        todayStream.addDisplayRotation(displayRotation);

        // Starts empty and is replaced by a new stream each time the lending start broadcast
        // arrives.
        lendingStream = new MeasurementStream();

        // Registered without export, so other apps cannot send the custom actions handled by the
        // receiver.
        ContextCompat.registerReceiver(this, receiver, receiver.getIntentFilters(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Starts with notification state 0; later state changes reuse the same id through
        // Notifications.updateForegroundServiceOngoingNotification with other state numbers.
        startForeground(17544, Notifications.buildForegroundServiceOngoingNotification(getApplicationContext(), 0));
        createSensors();
        // Started last, so the first tick already finds the streams, sensors and camera control in
        // place.
        createHeartBeat();

        // Enqueued on every create; only stopService(false) cancels it, so a destroy by the system
        // leaves the watchdog able to restart the service.
        DrasaLixServiceWatchdog.Companion.enqueue();
    }

    public void setInterventionViewShouldBeVisible() {
        setInterventionViewShouldBeVisible(true);
    }
    /**
     * Does nothing until the intervention view exists, which only happens once a profile with a
     * non-zero code has been configured.
     */
    public void setInterventionViewShouldBeVisible(boolean shouldBeVisible) {
        if (interventionView != null) {
            interventionView.setShouldBeVisible(shouldBeVisible);
        }
    }

    public void configureFaceDetector() {
        configureFaceDetector(1);
    }

    /**
     * Mode 0 means no mode was requested and falls back to 1. A new detector is built on every
     * call, so the detection callback is attached again each time. When no camera control exists,
     * nothing changes, including the pending mode.
     */
    public void configureFaceDetector(int whichFaceDetectorMode) {
        if (whichFaceDetectorMode == 0) whichFaceDetectorMode = 1; // no mode requested, use the default mode
        if (cameraService != null) {
            cameraService.buildFaceDetector(whichFaceDetectorMode);
            cameraService.setFaceDetectionInterface(this.faceDetectionInterface);
            currentFaceDetectorMode = whichFaceDetectorMode; // inform heartbeat about which detector is now in use
            faceDetectorModeToSet = 0; // reset requested mode
        }
    }

    /**
     * Copies the current device settings into the camera control and must run before openCamera,
     * since starting the camera uses them. The base frame rate is always the device's low FPS;
     * only the face detection rate differs: high mode uses the camera control's default rate,
     * every other value uses PROTECTION_FPS_NORMAL.
     */
    public void configureCamera(int FPSMode) {
        if (cameraService != null) {
            cameraService.registerCamera2StateCallback(mCamera2StateCallback);
            cameraService.registerCamera2AvailabilityCallback(cameraAvailabilityCallback);
            cameraService.setCameraId(App.currentDevice.getCameraId());
            cameraService.setSensorOrientation(App.currentDevice.getSensorOrientation());
            cameraService.setAFMode(App.currentDevice.getAFMode());
            cameraService.setFocalLength(App.currentDevice.getFocalLength());
            cameraService.setFacePriority(App.currentDevice.supportsFacePriority());
            cameraService.setPreviewSize(App.currentDevice.getPreviewSize());
            cameraService.setPreviewPixelAngle(App.currentDevice.getPreviewPixelAngle());
            cameraService.setFPS(App.currentDevice.getLowFPS());
            cameraService.setDisplayRotation(displayRotation);

            // Any value other than FPS_MODE_HIGH, including FPS_MODE_NO_REQUEST, gives the
            // one-frame-per-second detection rate.
            if (FPSMode == FPS_MODE_HIGH) {
                cameraService.setFaceDetectionFPS();
            } else {
                cameraService.setFaceDetectionFPS(PROTECTION_FPS_NORMAL);
            }

            // get preview size from camera service in case the builder set it automatically
            cameraPreviewSize = cameraService.getPreviewSize();
        }
    }

    /**
     * Only restores the stored protection flag after a reboot or watchdog restart; it does not
     * open the camera. The camera opens later through paths that check isProtectionEnabled(), such
     * as the screen-on runnable and the heartbeat's check that the camera is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When restarted after a reboot or by the watchdog, recover the stored protection state.
        if (intent != null && (intent.getBooleanExtra("startedOnReboot", false) ||
                intent.getBooleanExtra("startedByWatchdog", false))) {
            Utils.Log("Restarting protection onStartCommand().");
            protectionEnabled = App.sharedPreferencesManager.getEyeProtectionEnabled();
        }
        // With START_REDELIVER_INTENT the platform restarts the service with the last intent, so
        // the restart extras are read again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Left empty so that removing the app's task does not stop the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) { }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Clears the instance first, then tears down with stopService(true), which keeps the watchdog
     * scheduled, and releases the tone generator only after that.
     */
    @Override
    public void onDestroy() {
        Utils.Log("DrasaLixService onDestroy()");
        mInstance = null;
        stopService(true);
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Utils.Log("System is low on memory. Perhaps pause the camera.");
    }

    @Override
    public void onTrimMemory(int level) {
        Utils.Log("System just trimmed memory. Level: " + level);
    }

    /**
     * The public full stop, used for example on logout; unlike the destroy path it also cancels
     * the watchdog.
     */
    public void stopService() {
        stopService(false);
    }

    /**
     * disableProtection runs first; if the camera is open, it only requests an asynchronous close,
     * and the rest of the teardown continues at once. Views, heartbeat, receiver and sensors are
     * removed before stopSelf.
     */
    public void stopService(boolean onDestroy) {
        if (!onDestroy) {
            DrasaLixServiceWatchdog.Companion.cancel();
        }
        disableProtection();
        Utils.Log("stopService()");
        Notifications.cancelOngoing();
        // Passing true also removes the ongoing notification from the status bar.
        stopForeground(true);
        if (interventionView != null) {
            interventionView.remove();
        }
        if (cameraPreviewView != null) {
            cameraPreviewView.remove(windowManager);
        }
        removeHeartBeat();
        removeBroadcastReceiver();
        removeSensors();
        windowContext = null;
        stopSelf();
    }

    /**
     * Index of the head width factor in calibrationFactors.
     */
    public static final int CALIBRATION_FACTOR_HEAD = 0;
    /**
     * Index of the interpupillary distance factor in calibrationFactors.
     */
    public static final int CALIBRATION_FACTOR_IPD = 1;
    private static ServerSharedPreferencesManager mSharedPreferences = null;
    /**
     * Each factor multiplies a raw detector distance. Both at exactly 1.0, or both at exactly 0.0,
     * make getStatusOrErrorCode report that calibration is required. The list is replaced as a
     * whole rather than edited in place.
     */
    private static List<Float> calibrationFactors = new ArrayList<>(Arrays.asList(1.0f, 1.0f)); // head width and IPD
    public static final float DEFAULT_IPD = 60.0f;
    public static final float DEFAULT_HEAD_WIDTH = 150.0f;

    /**
     * The distance the user is taken to hold during calibration. Each factor is this value divided
     * by the raw distance measured at that moment. It also seeds the detector distance fields, so
     * a confirm before any detection gives ratios of 1.0.
     */
    public static final float CALIBRATION_DISTANCE = 300.0f;
    /**
     * Used as requestFPSMode once a frame rate change has finished in onOpened or onClosed.
     */
    public static final int FPS_MODE_NO_REQUEST = 0; // no frame rate change has been requested
    public static final int FPS_MODE_LOW = 1;
    public static final int FPS_MODE_HIGH = 2;

    /**
     * One face detection per second during normal protection.
     */
    private static final float PROTECTION_FPS_NORMAL = 1.0f;
    /**
     * Means are computed when the counter exceeds 15, that is on every 16th recorded sample.
     */
    private static final int COMPUTE_MEAN_VALUES_INTERVAL = 15;
    /**
     * Window size for the moving mean of ambient light.
     */
    private static final int AVERAGING_NO_SAMPLES = 5;
    /**
     * The busy-camera retry fires when its counter exceeds 5, that is every 6th tick while the
     * retry is armed.
     */
    private static final int CAMERA_ENABLE_DISABLE_INTERVAL = 5;
    /**
     * False, so the tone generator never beeps per sample.
     */
    private static final boolean DEBUG_BEEPS = false;
    /**
     * A pending rotation change is applied on the 4th consecutive tick that finds it still
     * scheduled.
     */
    private static final int SCREEN_ORIENTATION_CHANGE_INTERVAL = 3;
    /**
     * A closed camera is reopened on the 31st tick counted while protection is enabled.
     */
    public static final int CHECK_CAMERA_RUNNING_INTERVAL = 30; // seconds

    /**
     * getStatusOrErrorCode returns OK, CALIBRATION_REQUIRED or one of the error codes below,
     * checked in a fixed order.
     */
    public static final int STATUS_CODE_NOT_STARTED_YET = 19;
    public static final int STATUS_CODE_OK = 20;
    public static final int STATUS_CODE_CALIBRATION_REQUIRED = 21;
    public static final int ERROR_CODE_OVERLAY_PERMISSION = 22;
    public static final int ERROR_CODE_CAMERA_PERMISSION = 23;
    public static final int ERROR_CODE_ACTIVITY_PERMISSION = 24;
    public static final int ERROR_CODE_GOOGLE_PLAY_UNAVAILABLE = 25;
    public static final int ERROR_CODE_PLAY_SERVICES_UNAVAILABLE = 26;
    public static final int ERROR_CODE_SURFACE_UNCONFIGURED = 27;
    public static final int ERROR_CODE_DETECTOR_NOT_OPERATIONAL = 28;
    public static final int ERROR_CODE_OTHER = 29;

    // step counter listener uses alarm manager to trigger a step counter listener every X minutes for Y seconds
    public static final int STEP_COUNTER_LISTENER_TIME = 60000; // 1 minute
    /**
     * Together with STEP_COUNTER_LISTENER_TIME this keeps the step listener registered for the
     * first minute of every five-minute period.
     */
    public static final int STEP_COUNTER_LISTENER_INTERVAL = 300000; // 5 minutes

    // Tag for logging
    public static final String TAG = "DrasaLixService";
    /**
     * Intent extra keys holding the profile ids used by the "save_user_data" broadcast to choose
     * which profile to upload.
     */
    public static final String ARG_LENDING_PARENT_PROFILE = "arg_lending_parent_profile" ;
    public static final String ARG_LENDING_CHILD_PROFILE = "arg_lending_child_profile" ;

    /**
     * Set in onCreate only on API 30 and later, and cleared by stopService.
     */
    private Context windowContext = null;

    private Handler uiHandler = null;
    private Handler presentHandler = null;

    // Measurement archive and streams
    private static MeasurementArchive archive;
    /**
     * Static and shared: today's stream accumulates the whole day, nowStream is the current
     * segment that is written into the archive, and the lending stream collects samples only while
     * lending mode is active.
     */
    private static MeasurementStream todayStream;
    private static MeasurementStream nowStream;
    private static MeasurementStream lendingStream;

    private ToneGenerator toneGenerator;

    private WindowManager windowManager;
    private CameraPreviewView cameraPreviewView;
    private InterventionView interventionView;

    /**
     * Set whenever a sample goes into today's or the current stream, and cleared by
     * saveArchiveLocally; lending samples never set it.
     */
    private boolean streamContainsUnsavedData = false;
    /**
     * Toggled by the lending start and finish broadcasts; while true, the heartbeat routes
     * samples, overlay time and notifications to the lending stream.
     */
    private boolean lendingModeActive = false;

    // heartbeat counters
    private int counterScheduledDisplayOrientationChange;
    private int counterScheduleOpenCameraAfterItWasBusy;
    private int counterCheckCameraRunning;
    private int counterComputeMeanValues;
    private int counterSaveArchiveLocally;
    private int counterSyncDataWithServer;

    /**
     * Snapshot of the detector state taken by the heartbeat in low FPS mode; faceDistance keeps
     * its last value while the face is lost.
     */
    private float faceDistance;
    private boolean faceLost;

    private int displayRotation = Surface.ROTATION_0;
    /**
     * Mode 1 is the default; the calibration confirm treats mode 1 as having only the head width,
     * and any other mode as also providing the IPD.
     */
    private int currentFaceDetectorMode = 1;
    /**
     * Set by engageHighFPSMode and consumed by configureFaceDetector, which resets it to 0.
     */
    private int faceDetectorModeToSet = 0; // face detector mode requested for the next high FPS engagement, 0 = none
    /**
     * Written by the detection callback and read by the heartbeat.
     */
    private boolean detectorFaceLost = false;
    private float detectorFaceDistance = CALIBRATION_DISTANCE;
    private float uncalibratedDistanceIPD = CALIBRATION_DISTANCE;
    private float uncalibratedDistanceHead = CALIBRATION_DISTANCE;

    /**
     * The IPD variant first calls the head-only variant, which publishes the head-based distance
     * to the listener and clears the lost flag, and only then overwrites detectorFaceDistance with
     * the IPD-based value. So the heartbeat records the IPD-based distance, while the listener
     * receives the head-based one.
     */
    DrasaLixCameraControl.FaceDetectionInterface faceDetectionInterface = new DrasaLixCameraControl.FaceDetectionInterface() {
        @Override
        public void onFaceDetected(float distanceHead, float distanceIPD, int detectedFaceWidth) {

            onFaceDetected(distanceHead, detectedFaceWidth);
            uncalibratedDistanceIPD = distanceIPD;
            // when the IPD is available, the distance is based on the calibrated IPD instead of the head width
            detectorFaceDistance = calibrationFactors.get(CALIBRATION_FACTOR_IPD) * uncalibratedDistanceIPD;
        }

        @Override
        public void onFaceDetected(float distanceHead, int detectedFaceWidth) {
            // The raw distance is kept, because the calibration confirm divides
            // CALIBRATION_DISTANCE by it.
            uncalibratedDistanceHead = distanceHead;

            // get distance using the calibrated head width factor

            detectorFaceDistance = calibrationFactors.get(CALIBRATION_FACTOR_HEAD) * uncalibratedDistanceHead;
            // While the calibration view is shown, it receives the detected face width on every
            // detection.
            if (cameraPreviewView != null && cameraPreviewView.isCalibrationViewVisible()) {
                cameraPreviewView.onFaceDetected(detectedFaceWidth);
            }
            detectorFaceLost = false;
            if (serviceState != null) {
                serviceState.onFaceDetected(detectorFaceDistance, ambientLightNow);
            }
        }

        @Override
        public void onFaceLost() {
            // Only sets the flag; the heartbeat then keeps showing the last distance, marked as
            // lost, and stops recording samples.
            detectorFaceLost = true;
        }
    };

    // Face detection variables
    private DrasaLixCameraControl cameraService = null;
    private Size cameraPreviewSize = null;

    // Protection-related variables
    private boolean protectionEnabled = false;
    /**
     * Request flags: each is set before calling open or close on the camera control and is read in
     * the state callbacks. onOpened clears every open request, and onClosed clears only the two
     * close requests shown last.
     */
    private boolean requestOpenCameraAfterItWasBusy = false;
    private boolean requestOpenCameraToEnableProtection = false;
    private boolean requestOpenCameraTheNextTimeScreenIsOn = false;
    private boolean requestOpenCameraForLowFPS = false;
    private boolean requestOpenCameraForHighFPS = false;
    private boolean requestOpenCameraForCalibration = false;
    private boolean requestCloseCameraToDisableProtection = false;
    private boolean requestCloseCameraAfterHighFPS = false;
    /**
     * Once set by the shutdown broadcast it is never cleared, so every later onClosed returns
     * early and the heartbeat no longer retries a busy camera.
     */
    private boolean requestCloseCameraForShutdown = false;

    /**
     * Set when the surface size changes to a rotation different from the camera control's; the
     * heartbeat applies it after a short delay.
     */
    private boolean scheduleDisplayOrientationChange = false;

    // Construct Camera2 Service callbacks
    DrasaLixCameraControl.cameraStateInterface mCamera2StateCallback = new DrasaLixCameraControl.cameraStateInterface() {
        // Any of the three open reasons marks protection enabled and stores it, but only the
        // explicit enable request notifies the listener. Because all open requests are cleared
        // afterwards, one open satisfies every reason that was pending.
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Utils.Log("State Callback: Camera Opened: " + requestOpenCameraToEnableProtection + " " + requestOpenCameraTheNextTimeScreenIsOn + " " + requestOpenCameraAfterItWasBusy);
            if (requestOpenCameraToEnableProtection || requestOpenCameraTheNextTimeScreenIsOn || requestOpenCameraAfterItWasBusy) {
                Utils.Log("setting protectionEnabled = true from onOpened()");
                setProtectionEnabled(true); // update internal and sharedPreferences states
                Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 2);
                if (requestOpenCameraToEnableProtection) {
                    if (serviceState != null) {
                        serviceState.onProtectionEnabled();
                    }
                }
            }
            // The switch to high FPS is complete only here; currentFPSMode stays low until this
            // point.
            if (requestOpenCameraForHighFPS) {
                currentFPSMode = FPS_MODE_HIGH;
                requestFPSMode = FPS_MODE_NO_REQUEST;
                if (serviceState != null) {
                    serviceState.onHighFPSEngaged();
                }
            }
            if (requestOpenCameraForCalibration) {
                // now the frame rate has become high and calibration can begin
                if (serviceState != null) {
                    serviceState.onCalibrationStarted();
                }
            }
            // reset all intermediate states
            requestOpenCameraTheNextTimeScreenIsOn = false;
            requestOpenCameraAfterItWasBusy = false;
            requestOpenCameraToEnableProtection = false;
            requestOpenCameraForCalibration = false;
            requestOpenCameraForHighFPS = false;
            requestOpenCameraForLowFPS = false;
            if (cameraPreviewView != null) {
                // Posted to the main thread because it updates the preview view with the preview
                // size and the calibration distance.
                runOnUiThread(() -> {
                    // pass camera parameters to the preview view
                    cameraPreviewView.onCameraOpen(cameraPreviewSize, CALIBRATION_DISTANCE);
                });
            }
        }

        // Protection stays enabled; the flag set here lets onCameraAvailable bring the camera back
        // once no camera id is reported unavailable any more.
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Utils.Log("State Callback: Camera Disconnected: " + cameraDevice.getId());
            Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 6);
            cameraWasDisconnected = true;
            if (interventionView != null) {
                interventionView.hide();
            }
        }

        // Returns right after hiding the overlay during shutdown, so no listener calls, state
        // changes or reopening happen. Otherwise it completes each pending close reason and then
        // reopens the camera if a high or low FPS open was requested.
        @Override
        public void onClosed(CameraDevice cameraDevice) {
            Utils.Log("State Callback: Camera Closed: " + cameraDevice.getId());
            if (interventionView != null) {
                interventionView.hide();
            }
            if (requestCloseCameraForShutdown) {
                return;
            }
            // Protection is cleared only once the close has finished, which keeps
            // isProtectionEnabled() true during the transition.
            if (requestCloseCameraToDisableProtection) { // camera was closed to disable protection
                if (serviceState != null) {
                    serviceState.onProtectionDisabled();
                }
                Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 1);

                Utils.Log("setting protectionEnabled = false from onClosed()");
                setProtectionEnabled(false);
            }
            // The flag stays set, so the next onOpened treats the reopen as a protection restart.
            if (requestOpenCameraTheNextTimeScreenIsOn) { // camera was closed because the screen turned off
                Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 5);
            }
            if (requestCloseCameraAfterHighFPS) { // camera was closed to leave high FPS mode
                currentFPSMode = FPS_MODE_LOW;
                requestFPSMode = FPS_MODE_NO_REQUEST;
                if (serviceState != null) {
                    serviceState.onHighFPSDisengaged();
                }
            }
            // Reached either straight after engageHighFPSMode closed an open camera, or later. It
            // reconfigures for requestFPSMode, builds the detector with the pending mode and opens
            // the camera again.
            if (requestOpenCameraForHighFPS) { // now that camera has been closed (if it was already open), re-open it for high FPS mode
                configureCamera(requestFPSMode); // request high frame rate
                try {
                    configureFaceDetector(faceDetectorModeToSet);
                    Utils.Log("requestOpenCameraForHighFPS openCamera()");
                    openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reopens at low frame rate with the default detector mode; disengageHighFPSMode sets
            // this only if the camera was open before high FPS was engaged.
            if (requestOpenCameraForLowFPS) { // now that camera has been closed (if it was already open), re-open it for low FPS mode
                configureCamera(requestFPSMode); // request low frame rate
                try {
                    configureFaceDetector();
                    Utils.Log("requestOpenCameraAfterHighFPS openCamera()");
                    openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Open request flags are left alone here because the reopen started above still needs
            // them in onOpened.
            requestCloseCameraToDisableProtection = false;
            requestCloseCameraAfterHighFPS = false;
        }

        // The raw camera error integer is passed on as the error code, and handleError also
        // disables protection. The pending enable request is dropped, so a later open does not
        // count as one.
        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Utils.Log("State Callback: Camera (" + cameraDevice.getId() + ") Error: " + error);
            handleError(error);
            if (interventionView != null) {
                interventionView.hide();
            }
            requestOpenCameraToEnableProtection = false;
        }
    };

    // Monitoring the camera availability, calling back to DrasaLixService to handle corresponding events
    private boolean cameraWasDisconnected = false;
    /**
     * Ids reported unavailable and not yet available again; an id is added only once, so one
     * availability event removes it.
     */
    private final ArrayList<String> unavailableCameraIds = new ArrayList<>();
    DrasaLixCameraControl.cameraAvailableInterface cameraAvailabilityCallback = new DrasaLixCameraControl.cameraAvailableInterface() {
        @Override
        public void onCameraAvailable(String cameraId) {
            // The camera is brought back only when no id is unavailable, it is closed, protection
            // is on, the screen is on and a disconnect happened. It reopens through the transient
            // activity rather than by opening it directly, and the flag set here also makes
            // onOpened mark protection enabled and arms the heartbeat retry.
            unavailableCameraIds.remove(cameraId);
            if (unavailableCameraIds.isEmpty() && cameraService != null) {
                if (!cameraService.isCameraOpen() && isProtectionEnabled() && deviceScreenOn && cameraWasDisconnected) {
                    requestOpenCameraAfterItWasBusy = true;
                    cameraWasDisconnected = false;
                    Utils.Log("calling resumeCamera() from onCameraAvailable()");
                    Utils.Log("requestFPSMode " + requestFPSMode + " currentFPSMode " + currentFPSMode);
                    resumeCamera();
                }
            }
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            if (!unavailableCameraIds.contains(cameraId)) unavailableCameraIds.add(cameraId);
        }

        // Only these three error strings are mapped to codes; any other string is ignored.
        @Override
        public void onCameraError(String cameraId, String error) {
            switch(error) {
                case "fake_camera_id":
                    handleError(ERROR_CODE_CAMERA_PERMISSION);
                    break;
                case "fake_surface_id":
                    handleError(ERROR_CODE_SURFACE_UNCONFIGURED);
                    break;
                case "camera_busy_id":
                    handleError(ERROR_CODE_OTHER);
                    break;
            }
        }
    };

    private boolean surfaceTextureAvailable = false;
    private final CameraPreviewView.CameraPreviewSurfaceStateInterface cameraSurfaceInterface = new CameraPreviewView.CameraPreviewSurfaceStateInterface() {
        // This is the second half of enableProtection when the surface did not exist yet: once it
        // becomes available, a pending enable request opens the camera.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Utils.Log("onSurfaceTextureAvailable");
            surfaceTextureAvailable = true;
            if (requestOpenCameraToEnableProtection && cameraService != null && !cameraService.isCameraOpen()) {
                Utils.Log("calling openCamera() from onSurfaceTextureAvailable()");
                openCamera();
            }
        }
        // Reads the rotation again and schedules it for the heartbeat if it differs from the
        // camera control's; a closed camera with protection on and screen on also arms the
        // busy-camera retry.
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Utils.Log("onSurfaceTextureSizeChanged");
            if (Build.VERSION.SDK_INT >= 30) {
                displayRotation = windowContext.getDisplay().getRotation();
            } else {
                displayRotation = windowManager.getDefaultDisplay().getRotation();
            }
            if (cameraService != null) {
                // the rotation change is applied later by the heartbeat
                scheduleDisplayOrientationChange = cameraService.getDisplayRotation() != displayRotation;
                if (!cameraService.isCameraOpen() && isProtectionEnabled() && deviceScreenOn) {
                    requestOpenCameraAfterItWasBusy = true;
                }
            }
        }
        // Releasing sets cameraService to null, after which every method guarded on it does
        // nothing.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // the camera cannot run without its surface, release it
            try {
                releaseCamera();
            } catch (Exception e) {
                Utils.Log("Surface Texture destroyed, but camera was already released: " + e.getMessage());
            }
            surfaceTextureAvailable = false;
            return true;
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
    };

    // High FPS mode is used e.g. for calibration, low FPS mode for regular protection
    private int currentFPSMode = FPS_MODE_LOW;
    /**
     * Starts as low and becomes FPS_MODE_NO_REQUEST only when a high FPS change finishes in
     * onOpened or onClosed; the heartbeat's busy-camera retry runs only in the NO_REQUEST state.
     */
    private int requestFPSMode = FPS_MODE_LOW;
    /**
     * Snapshots taken by engageHighFPSMode so that disengageHighFPSMode restores the earlier
     * camera and protection state.
     */
    private boolean cameraWasOpenBeforeChangeFPS = false;
    private boolean protectionWasEnabledBeforeChangeFPS = false;

    // Whether the result of the running calibration is saved to the current profile.
    // Reset to true whenever the calibration view is hidden.
    private boolean currentProfileCalibration = true;

    CalibrationView.CalibrationViewInterface calibrationViewInterface = new CalibrationView.CalibrationViewInterface() {
        // Uses the last raw distances seen when the button is pressed, as if the user stood at
        // CALIBRATION_DISTANCE. For example, a raw head distance of 250 gives 300 / 250 = 1.2, so
        // a later raw 500 is reported as 600. A raw distance of 0 gives an infinite ratio, which
        // fails the range check.
        @Override
        public void onCalibrationConfirmButtonPressed() {
            float head_ratio;
            float ipd_ratio;
            if (currentFaceDetectorMode == 1) {
                // without eye landmarks only the head width is available, use it for both factors
                head_ratio = CALIBRATION_DISTANCE / uncalibratedDistanceHead;
                ipd_ratio = head_ratio;
            } else {
                // with eye landmarks calibrate the IPD and the head width separately
                ipd_ratio = CALIBRATION_DISTANCE / uncalibratedDistanceIPD;
                head_ratio = CALIBRATION_DISTANCE / uncalibratedDistanceHead;
            }
            // The calibration is accepted only when both ratios lie strictly between 0.25 and 2.0,
            // and then both ratios are stored. For example, an IPD distance of 200 gives 1.5 (in
            // range), and a head distance of 100 gives 3.0 (out of range), so that pair is rejected.
            if ((ipd_ratio < 2.0 && ipd_ratio > 0.25) && (head_ratio < 2.0 && head_ratio > 0.25)) {
                // Replacing the static list takes effect from the next detection callback and also
                // changes what getStatusOrErrorCode reports.
                calibrationFactors = new ArrayList<>(Arrays.asList(head_ratio, ipd_ratio));

                // When false, the factors stay in memory only;
                // restoreCurrentProfileCalibrationFactors reloads the stored ones.
                if (currentProfileCalibration) {

                        // Stores the head factor and then the IPD factor under the profile code
                        // and the user's device id.
                        mSharedPreferences.setCalibrationOnUserDataAccount(

                                App.currentProfile.getCode(),
                                App.sharedPreferencesManager.getUserDeviceId(),
                                calibrationFactors.get(0),
                                calibrationFactors.get(1)
                        );

                }

                if (serviceState != null) {
                    // The listener receives its own list, separate from the static
                    // calibrationFactors.
                    serviceState.onCalibrationEnded(new ArrayList<>(Arrays.asList(head_ratio, ipd_ratio)));
                }
                // Hiding also leaves high FPS mode and resets currentProfileCalibration to true.
                hideCalibrationView();
                Toast.makeText(DrasaLixService.this.getBaseContext(), getString(R.string.calibration_success), Toast.LENGTH_SHORT).show();

            } else {

                // On rejection the calibration view and high FPS mode remain, so the user can try
                // again.
                Toast.makeText(DrasaLixService.this.getBaseContext(), getString(R.string.calibration_incorrect), Toast.LENGTH_SHORT).show();

            }
        }
        // Skipping is reported as ERROR_CODE_DETECTOR_NOT_OPERATIONAL, which also disables
        // protection, and the view is then hidden.
        @Override
        public void onCalibrationSkipButtonPressed() {
            handleError(ERROR_CODE_DETECTOR_NOT_OPERATIONAL);
            hideCalibrationView();
        }
    };

    /**********************
     * Camera ON/OFF logic
     * ********************/

    public boolean isProtectionEnabled() {
        return protectionEnabled;
    }

    /**
     * Persisted as well, so onStartCommand can restore the state after a reboot or watchdog
     * restart.
     */
    private void setProtectionEnabled(boolean value) {
        this.protectionEnabled = value;
        App.sharedPreferencesManager.setEyeProtectionEnabled(value);

    }

    /**
     * STATUS_CODE_CALIBRATION_REQUIRED still lets protection start. The camera opens
     * asynchronously, and protection becomes true only in onOpened. If the camera is already open
     * or there is no camera control, the request is dropped and the protection flag is left as it
     * is.
     */
    public void enableProtection() {
        int status = getStatusOrErrorCode();
        Utils.Log("enableProtection(), status code: " + status + " enabled: " + isProtectionEnabled());
        if (status == STATUS_CODE_OK || status == STATUS_CODE_CALIBRATION_REQUIRED) {
            if (cameraService != null && !cameraService.isCameraOpen()) {
                requestOpenCameraToEnableProtection = true;
                if (surfaceTextureAvailable) {
                    // camera surface exists, open camera immediately
                    Utils.Log("calling openCamera() from enableProtection()");
                    openCamera();
                } else {
                    // add the camera surface, which will lead to openCamera() once it is available
                    if (cameraPreviewView != null) {
                        cameraPreviewView.add(windowManager);
                    }
                }
                if (serviceState != null) {
                    serviceState.onStateChangeInitiated();
                }
            } else {
                // camera is already open or no camera service exists, cancel open camera request
                requestOpenCameraToEnableProtection = false;
            }
        } else {
            // Any error status goes to the listener and leads to disableProtection.
            handleError(status);
        }
    }

    /**
     * With an open camera, protection is cleared later in onClosed; otherwise it is cleared and
     * stored at once, and the notification shows state 1.
     */
    public void disableProtection()
    {
        if (cameraService != null && cameraService.isCameraOpen()) {
            if (serviceState != null) {
                serviceState.onStateChangeInitiated();
            }
            requestCloseCameraToDisableProtection = true;
            Utils.Log("Calling closeCamera() from disableProtection()");
            closeCamera();
        } else {
            Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 1);
            Utils.Log("setting protectionEnabled = false from disableProtection()");
            setProtectionEnabled(false);
            requestCloseCameraToDisableProtection = false;
        }
    }

    /**
     * Whether current profile has protection enabled
     * @return true if protection is enabled, false otherwise.
     */
    public boolean isProtectionEnabledInCurrentProfile() {
        // False for an empty profile, a profile without a protection, or a profile whose
        // protection id equals the code of ProtectionType.NONE.
        return !App.currentProfile.isEmpty() && App.currentProfile.getProtection() != null &&
                App.currentProfile.getProtection().getId() != ProtectionType.NONE.getCode();
    }

    /**
     * Checks the permission again each time, because it may have been revoked since the status
     * check. A start failure releases the camera control, which disables every later camera call.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // permission denied
            handleError(ERROR_CODE_CAMERA_PERMISSION);
        } else {
            try {
                if (cameraService != null && !cameraService.isCameraOpen()) {
                    cameraService.start();
                }
            } catch (IOException | SecurityException cameraError) {
                releaseCamera();
                Utils.Log("Camera start exception: " + cameraError.getMessage());
            }
        }
    }

    /**
     * Does not open the camera itself; it brings up the transient activity unless that activity is
     * already visible. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
     * context.
     */
    private void resumeCamera() {
        // bring up the transient activity, which lets the camera be reopened
        if (!DrasaLixTransientActivity.Companion.isVisibleOnScreen()) {
            try {
                startActivity(new Intent(this, DrasaLixTransientActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("drasaLixAction", "startedFromDrasaLixService"));
            } catch (Exception e) {
                Utils.Log("Error starting transient activity: " + e.getMessage());
            }
        }
    }

    /**
     * The close completes asynchronously in the onClosed callback, which reads the close request
     * flags.
     */
    private void closeCamera() {
        if (cameraService != null && cameraService.isCameraOpen()) {
            cameraService.stop();
        }
    }

    private void releaseCamera() {
        if (cameraService != null) {
            cameraService.release();
            cameraService = null;
        }
    }


    /**
     * Works only from low FPS mode and with a camera control. Mode 2 also marks a calibration
     * start, and low-end devices always get mode 1. An open camera is closed first and reopened by
     * onClosed; a closed camera is configured and opened directly. currentFPSMode changes only in
     * onOpened.
     */
    public void engageHighFPSMode(int whichFaceDetectorMode) {
        if (cameraService != null && currentFPSMode == FPS_MODE_LOW) {
            if (whichFaceDetectorMode == 2) {
                // eye landmarks are requested for calibration, report its start once the camera is open
                requestOpenCameraForCalibration = true;
            }
            if (App.currentDevice.isLowEnd()) { // low end devices stay with the default detector mode
                faceDetectorModeToSet = 1;
            } else {
                faceDetectorModeToSet = whichFaceDetectorMode;
            }
            cameraWasOpenBeforeChangeFPS = cameraService.isCameraOpen();
            protectionWasEnabledBeforeChangeFPS = isProtectionEnabled();
            requestOpenCameraForHighFPS = true;
            requestFPSMode = FPS_MODE_HIGH;

            if (serviceState != null) {
                serviceState.onStateChangeInitiated();
            }
            if (cameraService.isCameraOpen()) {
                closeCamera(); // onClosed() will re-open it with requestOpenCameraForHighFPS
            } else {
                configureCamera(requestFPSMode);
                try {
                    configureFaceDetector(faceDetectorModeToSet);
                    Utils.Log("calling open camera from high fps enable");
                    openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Always closes the camera; onClosed then reopens it at low frame rate only if it was open
     * before high FPS was engaged. The restored enable request makes that reopen mark protection
     * enabled and notify the listener.
     */
    public void disengageHighFPSMode() {
        if (cameraService != null && currentFPSMode == FPS_MODE_HIGH) {
            if (cameraWasOpenBeforeChangeFPS) {
                requestOpenCameraForLowFPS = true;
            }
            if (protectionWasEnabledBeforeChangeFPS) {
                requestOpenCameraToEnableProtection = true;
            }
            requestCloseCameraAfterHighFPS = true;
            requestFPSMode = FPS_MODE_LOW;
            if (serviceState != null) {
                serviceState.onStateChangeInitiated();
            }
            closeCamera();
        }
    }

    /**
     * The listener is told first; disabling may then finish asynchronously if the camera is open.
     */
    private void handleError(int errorCode) {
        if (serviceState != null) {
            serviceState.onError(errorCode); // let the main app decide how to handle the error code
        }
        disableProtection();
    }

    public void showCalibrationView() {
        showCalibrationView(null, true);
    }

    public void showCalibrationView(boolean actuallySaveCalibration) {
        showCalibrationView(null, actuallySaveCalibration);
    }

    /**
     * A given camera index is stored in the device settings before engaging high FPS, whose
     * configureCamera call reads the camera id from there. Nothing happens while the calibration
     * view is already visible.
     */
    public void showCalibrationView(Integer cameraId, boolean actuallySaveCalibration) {
        if (cameraId != null) {
            App.currentDevice.setWhichCamera(cameraId); // set the selected camera in current Device and save it
            App.currentDevice.save();
        }
        if (cameraPreviewView != null && !cameraPreviewView.isCalibrationViewVisible()) {
            currentProfileCalibration = actuallySaveCalibration;
            engageHighFPSMode(2); // turn on high FPS with eye landmarks
            cameraPreviewView.showCalibrationView(windowManager); // show the surface&calibration view
        }
    }

    /**
     * Only leaves high FPS mode if the view was visible, but always resets the save flag to true.
     */
    public void hideCalibrationView() {
        if (cameraPreviewView != null && cameraPreviewView.isCalibrationViewVisible()) {
            cameraPreviewView.hideCalibrationView(windowManager);
            disengageHighFPSMode(); // exit costly calibration mode
        }
        currentProfileCalibration = true; // back to default state
    }

    public boolean isCalibrationViewVisible() {
        return cameraPreviewView != null && cameraPreviewView.isCalibrationViewVisible();
    }


    /*******************************
     * Measurements and data logging
     * *****************************/

    float currentSteps;
    /**
     * Both hold cumulative step counter values; currentSteps is updated while the step listener is
     * registered, and lastRecordedSteps is the baseline used by updateSteps.
     */
    float lastRecordedSteps;
    float ambientLightNow = 0f;

    /**
     * Fed once per heartbeat tick while protection is on and the screen is on; the time tick
     * broadcast reads its current mean.
     */
    private MeanFloat meanAmbientLight = new MeanFloat(AVERAGING_NO_SAMPLES, 100.0f);

    private CountDownTimer heartBeat = null;
    public final float HEART_BEAT_INTERVAL = 1; // the interval between heartbeats in seconds
    /**
     * Builds the timer only if none exists. The timer runs for two hours and then restarts from
     * onFinish, which zeroes the counters and the face snapshot each time.
     */
    private void createHeartBeat() {
        if (heartBeat == null) {
            initHeartBeat(); // init all relevant variables when creating heartbeat
            // the timer runs for 2 hours and is restarted in onFinish()
            heartBeat = new CountDownTimer(2*3600*1000, (long) (HEART_BEAT_INTERVAL * 1000)) {
                @Override
                public void onTick(long l) {
                    // Measurement work needs protection on and the screen on, but the save and
                    // sync counters further down advance on every tick.
                    if (isProtectionEnabled() && deviceScreenOn) {
                        // update ambient light at interval
                        final float meanLux = meanAmbientLight.pushAndGet(ambientLightNow);
                        if (cameraService != null && cameraService.isCameraOpen()) {
                            // measurements are only taken at low frame rate, high frame rate is used
                            // e.g. in calibration
                            if (currentFPSMode == FPS_MODE_LOW) {
                                    // For example, with the flag set on tick 1, the counter
                                    // reaches 4 on tick 4, which exceeds 3. The frame processor is
                                    // then released, the new rotation applied, the detector
                                    // rebuilt with the current mode and the preview resumed.
                                    // Clearing the flag before that resets the count.
                                    if (scheduleDisplayOrientationChange) {
                                        counterScheduledDisplayOrientationChange++;
                                        if (counterScheduledDisplayOrientationChange > SCREEN_ORIENTATION_CHANGE_INTERVAL) {
                                            scheduleDisplayOrientationChange = false;
                                            cameraService.releaseFrameProcessor();
                                            cameraService.setDisplayRotation(displayRotation);
                                            configureFaceDetector(currentFaceDetectorMode);
                                            cameraService.resumePreview();

                                            nowStream.addDisplayRotation(displayRotation);
                                            todayStream.addDisplayRotation(displayRotation);

                                        }
                                    } else {
                                        counterScheduledDisplayOrientationChange = 0;
                                    }
                                    // detectorFaceLost and detectorFaceDistance are set in the face detection callback
                                    faceLost = detectorFaceLost;
                                    if (!faceLost) {
                                        faceDistance = detectorFaceDistance;
                                    }

                                    // The overlay gets the stream's total time divided by 60; for
                                    // example, a total of 5400 becomes 90.0.
                                    if (interventionView != null) {
                                        if (lendingModeActive) {
                                            interventionView.onUpdateData(faceDistance, meanLux, (float) lendingStream.getTotalTime() / 60, faceLost);
                                        } else {
                                            interventionView.onUpdateData(faceDistance, meanLux, (float) todayStream.getTotalTime() / 60, faceLost);
                                        }
                                    }
                                    // A sample is recorded only for a visible face with a positive
                                    // distance; faceDistance is 0 after initHeartBeat until the
                                    // first detection.
                                    if (!faceLost && faceDistance > 0) {
                                        if (DEBUG_BEEPS) {
                                            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
                                        }
                                        if (lendingModeActive) {
                                            lendingStream.add(faceDistance, meanLux);
                                        } else {
                                            todayStream.add(faceDistance, meanLux);
                                            nowStream.add(faceDistance, meanLux);
                                            streamContainsUnsavedData = true;
                                        }
                                        // The counter advances only on recorded samples, so means
                                        // are computed every 16 samples, not every 16 seconds.
                                        counterComputeMeanValues++;
                                        if (counterComputeMeanValues > COMPUTE_MEAN_VALUES_INTERVAL) {
                                            counterComputeMeanValues = 0;
                                            if (lendingModeActive) {
                                                lendingStream.computeHistogramsAndMeanValues();
                                                Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 4,
                                                        (float) lendingStream.getTotalTime() / 60, lendingStream.getMeanDistance());

                                                if (serviceState != null) {
                                                    serviceState.onMeanValuesComputed(lendingStream);
                                                }
                                            } else {
                                                todayStream.computeHistogramsAndMeanValues();
                                                // The notification state is 3 for TIME protection
                                                // and 2 otherwise; both show total time in the same
                                                // units as the overlay and the mean distance.
                                                if (App.currentProfile.getProtectionType() == ProtectionType.TIME) {
                                                    Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 3,
                                                            (float) todayStream.getTotalTime() / 60, todayStream.getMeanDistance());
                                                } else {
                                                    Notifications.updateForegroundServiceOngoingNotification(getApplicationContext(), 2,
                                                            (float) todayStream.getTotalTime() / 60, todayStream.getMeanDistance());
                                                }
                                                if (serviceState != null) {
                                                    serviceState.onMeanValuesComputed(todayStream);
                                                }

                                            }

                                        }
                                    }
                                }
                            } else { // camera was not open
                                if (cameraService != null) {
                                    // While the retry is armed and no shutdown is under way, every
                                    // 6th tick tries to resume the camera, but only when it is
                                    // still closed, protection is on and no frame rate change is
                                    // pending or active. onOpened clears the arming flag.
                                    if (requestOpenCameraAfterItWasBusy && !requestCloseCameraForShutdown) {
                                        // only attempt to restart the camera after it was busy
                                        counterScheduleOpenCameraAfterItWasBusy++;

                                        if (counterScheduleOpenCameraAfterItWasBusy > CAMERA_ENABLE_DISABLE_INTERVAL) {
                                            if (!cameraService.isCameraOpen() && isProtectionEnabled() && requestFPSMode == FPS_MODE_NO_REQUEST && currentFPSMode != FPS_MODE_HIGH) {
                                                Utils.Log("Trying to restart the camera after it was busy.");
                                                resumeCamera();
                                            }
                                            counterScheduleOpenCameraAfterItWasBusy = 0;
                                        }
                                    }
                                    // Independently, every 31st tick counted while protection is
                                    // on and the camera closed calls openCamera on the main
                                    // thread. The counter keeps its value across periods when the
                                    // camera is open, so the next retry can come earlier.
                                    if (isProtectionEnabled()) {
                                        counterCheckCameraRunning++;
                                        if (counterCheckCameraRunning > CHECK_CAMERA_RUNNING_INTERVAL) {
                                            // protection is enabled but the camera stayed closed, try to open it again
                                            Utils.Log("Trying to restart the camera after it was busy.");
                                            runOnUiThread(() -> {
                                                openCamera();
                                            });
                                            counterCheckCameraRunning = 0;
                                        }
                                    }
                                } else {
                                    Log.i("DrasaLixService onTick","Not executed, cameraService is null");
                                }
                            }
                    }
                    // The counter exceeds 60 on every 61st tick, independent of protection.
                    counterSaveArchiveLocally++;
                    if (counterSaveArchiveLocally > 60) { // save data every 60 seconds
                        counterSaveArchiveLocally = 0;
                        // The lending stream is saved through its own method, apart from the
                        // archive.
                        if (lendingModeActive && lendingStream.size() > 0) { // ensure lending stream is saved locally
                            lendingStream.saveLendingStream();
                        }
                        if (streamContainsUnsavedData) { // ensure the usual stream is saved locally
                            saveArchiveLocally();
                        }
                    }
                    counterSyncDataWithServer++;
                    // Exceeding 15 * 60 means every 901st tick. Lending data is uploaded with the
                    // current profile id; otherwise the default upload runs.
                    if (counterSyncDataWithServer > 15 * 60) { // attempt to sync with server every 15 minutes
                        counterSyncDataWithServer = 0;

                        if (lendingModeActive && lendingStream.size() > 0) { // upload lending data
                            WorkerDataManager.INSTANCE.runUploadWorker(false, true, App.currentProfile.getProfileId());
                        } else { // upload the archive as usual
                            WorkerDataManager.INSTANCE.runUploadWorker();
                        }
                    }
                }
                @Override
                public void onFinish() {
                    // Counters and the face snapshot are zeroed before the same timer object
                    // starts again.
                    initHeartBeat();
                    heartBeat.start();
                }
            }.start();
        }
    }

    private void initHeartBeat() {
        counterScheduledDisplayOrientationChange = 0;
        counterScheduleOpenCameraAfterItWasBusy = 0;
        counterCheckCameraRunning = 0;
        counterComputeMeanValues = 0;
        counterSaveArchiveLocally = 0;
        counterSyncDataWithServer = 0;
        faceDistance = 0;
        faceLost = false;
    }

    /**
     * Nulling the field lets createHeartBeat build a new timer later.
     */
    private void removeHeartBeat() {
        if (heartBeat != null) {
            heartBeat.cancel();
            heartBeat = null;
        }
    }

    /**
     * Reads whether the most recent stream's duration has elapsed before the current stream is
     * saved. On a new day both today's and the current stream are replaced; if only the duration
     * has elapsed, only the current stream is. Each new current stream is added to the archive and
     * saved at once.
     */
    private void saveArchiveLocally() {
        // save the current stream, then start new streams on a new day or when the current stream has run its duration
        boolean mostRecentStreamDurationHasElapsed = archive.getMostRecentStreamDurationHasElapsed();
        archive.addOrUpdate(nowStream);
        archive.save();

        if (archive.isNewDay()) {
            todayStream = new MeasurementStream();
            nowStream = new MeasurementStream();
            archive.addOrUpdate(nowStream);
            archive.save();
        } else if (mostRecentStreamDurationHasElapsed) {
            nowStream = new MeasurementStream();
            archive.addOrUpdate(nowStream);
            archive.save();
        }

        streamContainsUnsavedData = false;
    }

    public void cancelLendDeviceMode() {
        if (interventionView != null) {
            interventionView.cancelLendDeviceTimeExceeded();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so a
     * second call only logs.
     */
    void removeBroadcastReceiver() {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException illegalArgumentException) {
            Utils.Log("Receiver already removed.");
        }
    }

    /**
     * Always posts, so the runnable runs later even when the caller is already on the main thread.
     */
    private void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Cleared by the delayed screen-off runnable and set again by the screen-on runnable; it gates
     * measurement, light readings and camera reopening.
     */
    private boolean deviceScreenOn=true;
    private Long timestampScreenOff = 0L;

    /**
     * Opens the camera whenever protection is on, even if the screen flag is already true.
     * Screen-on recording, step updates and the overlay's off-time only happen on an actual
     * off-to-on change, and the "sendTransientActivityBack" broadcast is sent every time.
     */
    private final Runnable screenOnRunnable = () -> {
        Utils.Log("screenOnRunnable");

        if (isProtectionEnabled()) {
            Utils.Log("call to openCamera() from screenOnRunnable");
            openCamera();
        }

        if (!deviceScreenOn) {

            todayStream.addScreenOnOff(1);
            nowStream.addScreenOnOff(1);
            updateSteps();

            if (interventionView != null) {
                // secondsSince is given the millisecond timestamp stored when the camera was
                // closed for screen-off.
                interventionView.setScreenSwitched(true, Localization.secondsSince(timestampScreenOff));
            }
            deviceScreenOn = true;
        }
        sendBroadcast(new Intent("sendTransientActivityBack"));

    };

    /**
     * Always clears the screen flag, but closes the camera and records screen-off only if the
     * camera was open. In high FPS mode, calibration is ended instead, and that closes the camera
     * through disengageHighFPSMode.
     */
    private final Runnable screenOffRunnable = () -> {
        Utils.Log("screenOffRunnable");
        deviceScreenOn = false;

        if (cameraService != null && cameraService.isCameraOpen()) {
            // close the camera while the screen is off and reopen it once the screen is on again
            requestOpenCameraTheNextTimeScreenIsOn = true;

            if (currentFPSMode == FPS_MODE_HIGH) { // calibration
                hideCalibrationView();
            } else {
                closeCamera();
            }
            timestampScreenOff = System.currentTimeMillis();
            nowStream.addScreenOnOff(0);
            todayStream.addScreenOnOff(0);

            // Steps are recorded at every screen on/off change so they fall into the current
            // segment.
            updateSteps();
            if (interventionView != null) {
                interventionView.setScreenSwitched(false);
            }
        }
    };

    /*******************
     * Broadcast receivers
     * ********************/

    private final DrasaLixServiceReceiver receiver = new DrasaLixServiceReceiver() {
        // Intents without an action and actions not listed here are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    // Sets the permanent shutdown flag so the following onClosed makes no state
                    // changes and nothing reopens the camera.
                    case Intent.ACTION_SHUTDOWN:
                        // called when device turns off
                        requestCloseCameraForShutdown = true;
                        closeCamera();
                        if (serviceState != null) {
                            serviceState.onStateChangeInitiated();
                        }
                        break;

                    // Cancels a screen-off still waiting its five-second delay, so a quick unlock
                    // keeps the camera running; a closed camera is then brought back through the
                    // transient activity.
                    case Intent.ACTION_USER_PRESENT:
                        Utils.Log("KEY_USER_PRESENT");
                        // remove any pending screen on/off handling
                        presentHandler.removeCallbacks(screenOnRunnable);
                        presentHandler.removeCallbacks(screenOffRunnable);
                        if (cameraService != null) {
                            if (!cameraService.isCameraOpen()) {
                                resumeCamera();
                            }
                        }
                        break;
                    // The screen-off handling is delayed five seconds; another screen-off or a
                    // user-present broadcast in that window cancels it.
                    case Intent.ACTION_SCREEN_OFF:
                        // called when device locks the screen
                        Utils.Log("KEY_SCREEN_OFF");
                        // first cancel any pending screen on/off handling
                        presentHandler.removeCallbacks(screenOnRunnable);
                        presentHandler.removeCallbacks(screenOffRunnable);
                        // now wait.
                        presentHandler.postDelayed(screenOffRunnable, 5000);
                        break;
                    // ACTION_TIME_TICK arrives once a minute; the overlay gets the current hour of
                    // day and the averaged ambient light.
                    case Intent.ACTION_TIME_TICK:
                        if (interventionView != null) {
                            interventionView.onHourOfDayChanged(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), meanAmbientLight.get());
                        }
                        break;
                    // Unregisters only the listener created by the latest trigger broadcast.
                    case "stopStepCounterListener":
                        // unregister current step counter listener
                        if (stepCounter != null) {
                            Log.i("DrasaLixService", "Unregistered step sensor at " + System.currentTimeMillis());
                            sensorManager.unregisterListener(continuousStepSensorListener, stepCounter);
                        }
                        break;
                    // Each trigger creates a new listener object and stores it in the field,
                    // replacing the previous reference. TYPE_STEP_COUNTER reports the total steps
                    // since the last reboot, kept in currentSteps until updateSteps reads it.
                    case "triggerStepCounterListener":
                        // a continuous step counter listener, unregistered again by "stopStepCounterListener"
                        continuousStepSensorListener = new SensorEventListener() {
                            @Override
                            public void onSensorChanged(SensorEvent event) {
                                if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                                    currentSteps = event.values[0];
                                    Log.i("DrasaLixService", "Updated steps from listener: currentSteps = " + currentSteps);
                                }
                            }
                            @Override
                            public void onAccuracyChanged(Sensor sensor, int i) { }
                        };
                        if (stepCounter != null) {
                            Log.i("DrasaLixService", "Registered step sensor at " + System.currentTimeMillis());
                            try {
                                sensorManager.registerListener(continuousStepSensorListener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
                            } catch (Exception e) {
                                Log.e("Register step sensor exception", e.getMessage());
                            }
                        }
                         break;
                    // Posts the screen-on handling only when a camera control exists and the
                    // camera is closed.
                    case "resumeCameraScreenOn":

                        Utils.Log("KEY_RESUME_CAMERA_SCREEN_ON");
                            if (cameraService != null) {
                                if (!cameraService.isCameraOpen()) {
                                     presentHandler.post(screenOnRunnable);
                                }
                            }

                        break;

                    case "calibration_requested":
                        if (serviceState != null) { // let the main app prompt the user to calibrate
                            serviceState.onCalibrationRequested();
                        }
                        break;
                    // When lending data exists, it uploads for the child profile id from the
                    // extras; otherwise it uploads for the parent profile id. A missing extra
                    // gives 0.
                    case "save_user_data":
                        // save the archive locally, then start the upload worker
                        Utils.Log("KEY_SAVE_ARCHIVE_DATA");
                        saveArchiveLocally();
                        if (lendingModeActive && lendingStream.size() > 0) { // save and upload the lending stream
                            lendingStream.saveLendingStream();
                            WorkerDataManager.INSTANCE.runUploadWorker(false, true, intent.getIntExtra(ARG_LENDING_CHILD_PROFILE, 0));
                        } else {
                            WorkerDataManager.INSTANCE.runUploadWorker(false, false, intent.getIntExtra(ARG_LENDING_PARENT_PROFILE, 0));
                        }

                        break;
                    case "change_to_not_lending_notification":
                        Utils.Log("KEY_LENDING_FINISHED");
                        // Only stops routing samples to the lending stream; the stream itself is
                        // kept until the next lending start replaces it.
                        lendingModeActive = false;
                        break;
                    case "change_to_lending_notification":
                        Utils.Log("KEY_LENDING_STARTED");
                        lendingModeActive = true;
                        // Each lending period gets a fresh stream with the current rotation
                        // recorded.
                        lendingStream = new MeasurementStream();
                        lendingStream.addDisplayRotation(displayRotation);
                        break;

                    case "lendingFinished":
                        Utils.Log("KEY_LENDING_TIME_LIMIT_REACHED");
                        if (interventionView != null) {
                            // The overlay shows that the lending time limit was reached.
                            interventionView.triggerLendDeviceTimeExceeded();
                        }
                        break;
                    case "logout_requested":
                        Utils.Log("KEY_LOGOUT_REQUESTED");
                        // Data is saved and the upload worker started before the full stop, which
                        // also cancels the watchdog.
                        saveArchiveLocally();
                        WorkerDataManager.INSTANCE.runUploadWorker(true);
                        if (serviceState != null) {
                            serviceState.onLogout();
                        }
                        stopService();
                        break;
                    case "broadcast_change_profile":
                        Utils.Log("KEY_NEW_LOGIN");
                        // Saves the old profile's current stream into the old archive before
                        // switching to the new profile's archive and streams.
                        saveArchiveLocally();
                        // reload measurement streams for the new current profile
                        archive = new MeasurementArchive(App.currentProfile.getProfileId());
                        archive.load();
                        nowStream = archive.getMostRecentStreamOrEmpty();
                        todayStream = archive.getTodayStreamOrEmpty();
                        break;
                    case "broadcast_settings":
                        Utils.Log("Received KEY_UPDATE_CONFIGURATION in DrasaLixService");
                        // Runs with protection switching allowed, unlike the call in onCreate.
                        updateServiceConfiguration();
                        break;
                }
            }
        }
    };

    public void updateServiceConfiguration() {
        updateServiceConfiguration(true); // also enable or disable protection according to the current profile
    }

    /**
     * Profile code 0 skips the overlay and calibration loading. Otherwise the overlay is created
     * or updated and the calibration factors are reloaded by profile code and device make and
     * model. The preview view and the camera control are created only once. When allowed, FULL,
     * TIME and SILENT protection enable protection unless it is already on, already requested, or
     * the screen is off; every other type disables it unless a disable is pending.
     */
    public void updateServiceConfiguration(boolean allowEnableProtectionWait) { // when true, protection is enabled or disabled according to the current profile
        Utils.Log("updateServiceConfiguration()");
        // Install views
        if (App.currentProfile.getCode() != 0) {
            if (interventionView == null) {
                interventionView = new InterventionView(this, windowManager, App.currentProfile);
            } else {
                interventionView.updateInterventionConfiguration(App.currentProfile);
            }
            calibrationFactors = mSharedPreferences.getCalibrationFromUserDataAccount(

                   App.currentProfile.getCode(),
                    App.currentDevice.getMakeAndModel()

            );

            Utils.Log("Updated InterventionView, calibrationFactors: " + calibrationFactors.toString());
        }

        if (cameraPreviewView == null) {
            cameraPreviewView = new CameraPreviewView(this, windowManager);
            cameraPreviewView.setCameraPreviewSurfaceStateInterface(cameraSurfaceInterface);
            cameraPreviewView.setCalibrationViewInterface(calibrationViewInterface);
            // build camera configurations
            if (cameraService == null) {
                // A build or configuration failure is only printed, leaving cameraService null or
                // partly configured.
                try {
                    // start the camera2 service
                        cameraService = new DrasaLixCameraControl.Builder(cameraPreviewView.getCameraPreviewTextureView())
                                .build();
                    Utils.Log("Camera service created.");
                    // The camera is configured with the requested mode before the detector is
                    // built, because the detector is attached to the configured control.
                    configureCamera(requestFPSMode);
                    configureFaceDetector();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (allowEnableProtectionWait) {
            if (App.currentProfile.getProtectionType() == ProtectionType.FULL ||
                    App.currentProfile.getProtectionType() == ProtectionType.TIME ||
                    App.currentProfile.getProtectionType() == ProtectionType.SILENT) {
                if (!isProtectionEnabled() && !requestOpenCameraToEnableProtection && deviceScreenOn) {
                    // Shows the overlay before enabling protection.
                    interventionView.setShouldBeVisible(true);
                    Utils.Log("Call to enableProtection() from updateServiceConfiguration()");
                    enableProtection();
                }
            } else {
                if (!requestCloseCameraToDisableProtection) {
                    Utils.Log("Call to disableProtection() from updateServiceConfiguration()");
                    disableProtection();
                }
            }
        }
    }

    /**
     * Undoes temporary factors by loading the stored ones for the current profile and device model
     * again.
     */
    public void restoreCurrentProfileCalibrationFactors() {
        // switch calibration factors
        calibrationFactors = mSharedPreferences.getCalibrationFromUserDataAccount(

                App.currentProfile.getCode(),
                App.currentDevice.getMakeAndModel()

        );
    }

    /**
     * Keeps the given list itself. It must hold the head factor at index 0 and the IPD factor at
     * index 1, and it applies from the next detection and status check.
     */
    public void setTemporaryCalibrationFactors(List<Float> temporaryCalibrationFactors) {
        calibrationFactors = temporaryCalibrationFactors;
    }

    private SensorEventListener continuousStepSensorListener;
    private TriggerEventListener mStepSensorListener;
    SensorManager sensorManager = null;
    Sensor lightSensor = null;
    Sensor stepCounter = null;

    // ambient light is only recorded while the screen is on
    private final SensorEventListener continuousLightSensorListener = new SensorEventListener() {
        // Readings are ignored while the screen is off, so ambientLightNow keeps the last
        // screen-on value.
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (deviceScreenOn) {
                if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                    ambientLightNow = event.values[0];
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) { }
    };

    /**
     * The light listener is registered only if the device reports a light sensor and none is
     * registered yet. For step counting, two repeating wake-up alarms are set instead of a
     * permanent listener: one triggers registration now and every five minutes, the other
     * unregisters one minute later each period.
     */
    private void createSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (App.currentDevice.isLightSensorAvailable() && lightSensor == null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(continuousLightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (App.currentDevice.isStepCounterAvailable() && stepCounter == null) {
            stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            // use repeating alarms to register the step counter listener for a minute every five minutes

            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // trigger a step counter "callback" intent every 5 minutes starting immediately
            Intent triggerStepCounterListener = new Intent("triggerStepCounterListener");
            long oneShot = System.currentTimeMillis();
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same action, so
            // calling this again does not stack alarms.
            PendingIntent stepCounterPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, triggerStepCounterListener,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, oneShot, STEP_COUNTER_LISTENER_INTERVAL, stepCounterPendingIntent);

            // trigger a step counter alarm to stop the continuousStepSensorListener registered by the previous repeating alarm
            Intent stopStepCounterListener = new Intent("stopStepCounterListener");
            // triggered one minute after the first triggerStepCounterListener intent
            long oneShotStopListener = System.currentTimeMillis() + STEP_COUNTER_LISTENER_TIME;
            // The stop alarm uses its own action, so it does not replace the trigger's pending
            // intent despite the same request code.
            PendingIntent stopStepCounterPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopStepCounterListener,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, oneShotStopListener, STEP_COUNTER_LISTENER_INTERVAL, stopStepCounterPendingIntent);
        }
    }

    void updateSteps() {

        // Example: totals of 1200 now and 1000 last time give 200 steps. A negative difference
        // records nothing but still moves the baseline. While the baseline is still 0, nothing is
        // recorded and the total since boot only sets the baseline.
        int stepsTakenSinceLastUse = (int) (currentSteps - lastRecordedSteps);
        if (stepCounter != null && lastRecordedSteps > 0 && stepsTakenSinceLastUse >= 0 ) {
            // Steps are added to the current stream only, not to today's stream.
            nowStream.addStepCount(stepsTakenSinceLastUse);
            Log.d("DrasaLixService", "Steps saved are " + stepsTakenSinceLastUse + " steps");
        }
        // The baseline always moves, so a counter reset after reboot just starts a new baseline.
        lastRecordedSteps = currentSteps;
    }

    /**
     * Resetting both step values means the next registration starts without a baseline, so the
     * first update records nothing.
     */
    private void removeSensors() {
        if (lightSensor != null) {
            sensorManager.unregisterListener(continuousLightSensorListener, lightSensor);
            meanAmbientLight = null;
            lightSensor = null;
        }
        if (stepCounter != null) {
            sensorManager.unregisterListener(continuousStepSensorListener, stepCounter);
            lastRecordedSteps = 0;
            currentSteps = 0;
            stepCounter = null;
        }
    }

    /**
     * Whether Android Google Play Services available on the device
     * @return boolean
     */
    private boolean isGooglePlayServicesInstalled() {
        // True only when Play services report ConnectionResult.SUCCESS.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Whether Android Google Play Installed on the device
     * @return boolean
     */
    private boolean isGooglePlayInstalled(){
        // True if either of the two store package names has a launch intent.
        return getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.google.market") != null ||
                getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.android.vending") != null;
    }
    /**
     * Whether the camera permission is granted
     * @return boolean
     */
    private boolean isCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the activity recognition permission is granted
     * @return boolean
     */
    private boolean isActivityPermissionGranted() {
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the first failing check in order: Play store, Play services, camera permission,
     * activity recognition permission (API 30 and later only), overlay permission, then
     * calibration. The float comparisons are exact, so factors such as 1.0 and 0.5 count as
     * calibrated; only both at 1.0 or both at 0.0 require calibration.
     */
    public int getStatusOrErrorCode() {
        if (!isGooglePlayInstalled()) {
            return ERROR_CODE_GOOGLE_PLAY_UNAVAILABLE;
        }
        if (!isGooglePlayServicesInstalled()) {
            return ERROR_CODE_PLAY_SERVICES_UNAVAILABLE;
        }
        if (!isCameraPermissionGranted()) {
            return ERROR_CODE_CAMERA_PERMISSION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isActivityPermissionGranted()) {
            return ERROR_CODE_ACTIVITY_PERMISSION;
        }
        // Overlay permission is needed for the intervention and camera preview windows added
        // through the window manager.
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            return ERROR_CODE_OVERLAY_PERMISSION;
        }
        // factors of 1.0 or 0.0 mean that no calibration has been performed
        if (calibrationFactors.get(CALIBRATION_FACTOR_HEAD) == 1.0f && calibrationFactors.get(CALIBRATION_FACTOR_IPD) == 1.0f) {
            return STATUS_CODE_CALIBRATION_REQUIRED;
        }
        if (calibrationFactors.get(CALIBRATION_FACTOR_HEAD) == 0.0f && calibrationFactors.get(CALIBRATION_FACTOR_IPD) == 0.0f) {
            return STATUS_CODE_CALIBRATION_REQUIRED;
        }
        // everything is ok
        return STATUS_CODE_OK;
    }
}
