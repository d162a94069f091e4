/*
 * Base activity that binds screens to a foreground service doing camera-based protection, and also
 * handles permission prompts, calibration, location lookup and navigation. A subclass first builds
 * a connection with initializeRegularServiceConnection or initializeEyeCheckServiceConnection.
 * enableProtection or bindWithServiceConnection then starts and binds the service, and
 * onServiceConnected fills mBound and drasaLixService. After that, handleServiceStatus turns the
 * service's status code into interface updates, permission requests or delayed retries. Every
 * launcher is registered as a field and sets userReturnsFromPermissionOrActivityResult when used,
 * and onResume clears that flag. The network scan is started in onResume and cancelled in onPause.
 */
package org.drasalix.myopia.kotlin.presentation

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.camera2.CameraDevice
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import java.io.IOException

import kotlin.math.max

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.koin.android.ext.android.inject
import org.drasalix.myopia.R
import org.drasalix.myopia.java.camera.DrasaLixCameraControl
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.data.server.ActivityNetwork
import org.drasalix.myopia.kotlin.data.server.INetworkContext
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.profile.SetCalibration
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCenters
import org.drasalix.myopia.kotlin.presentation.dialogs.EyeProtectionStatusDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.PermissionsExplanationDialog
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity
import org.drasalix.myopia.kotlin.service.DrasaLixService

/**
 * INetworkContext is implemented by delegation to a NetworkContext instance, so initNetworkScan
 * and cancelNetworkScan are served by that object.
 */
abstract class DrasaLixActivity : AppCompatActivity(), ActivityNetwork,
    INetworkContext by INetworkContext.NetworkContext() {

    /**
     * Every camera helper below checks isInitialized first, so a subclass that never assigns this
     * gets silent no-ops instead of an exception.
     */
    lateinit var cameraControl: DrasaLixCameraControl
    /**
     * Default camera callbacks: brightness is boosted when the camera opens and restored when it
     * closes, each posted with runOnUiThread so it runs on the main thread whichever thread
     * delivers the callback.
     */
    var cameraStateInterface: DrasaLixCameraControl.CameraStateInterface = object : DrasaLixCameraControl.CameraStateInterface {
        /**
         * The method is triggered once the camera is opened
         * @param cameraDevice The camera device which has been opened
         */
        override fun onOpened(cameraDevice: CameraDevice) {
            Utils.Log("onOpened")
            runOnUiThread {
                Utils.boostScreenBrightness(this@DrasaLixActivity)
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            Utils.Log("onDisconnected")
        }

        /**
         * The method is triggered once the camera is closed
         * @param cameraDevice The camera device which is closed
         */
        override fun onClosed(cameraDevice: CameraDevice) {
            Utils.Log("onClosed")
            runOnUiThread {
                Utils.restoreScreenBrightness(this@DrasaLixActivity)
            }
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            Utils.Log("onError: $error")
        }

    }

    /**
     * Parent job of coroutineScope; the scope runs on Dispatchers.IO and is handed to the
     * calibration use case.
     */
    private val job: CompletableJob = Job()
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)
    private val setCalibrationUC: SetCalibration by inject()

    /**
     * Holds the last code seen by handleServiceStatus or getServiceStatusCode, and stays null
     * until one of them runs.
     */
    var lastServiceStatusCode: Int? = null

    /**
     * Created in onCreate on the main looper; before that it is null, so the ?. retry posts are
     * skipped.
     */
    var delayHandler: Handler? = null
    /**
     * Counts consecutive camera-error retries; it resets to 0 only on status 20 with protection
     * enabled and the camera open.
     */
    private var repeatOnErrorCounter: Int = 0

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set each time a permission or result screen is launched, and cleared again in onResume.
     */
    var userReturnsFromPermissionOrActivityResult: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delayHandler = Handler(Looper.getMainLooper())
    }

    /**
     * When requestNextMissingPermission is null, permissions are requested only if the profile
     * wants protection but the service has not enabled it. For example, profile enabled, service
     * disabled and code 22 lead to the camera permission request.
     */
    open fun handleServiceStatus(statusCode: Int, requestNextMissingPermission: Boolean? = null) {
        lastServiceStatusCode = statusCode

        var requestPermission: Boolean? = requestNextMissingPermission

        // The code is stored before this check, so it is recorded even while unbound.
        if (!mBound) return
        val service = drasaLixService ?: return

        if (requestPermission == null) requestPermission = App.currentProfile.isProtectionEnabled && !service.protectionEnabled

        Utils.Log("handleServiceStatusCodes() status code: $statusCode, requestPermission: $requestPermission")

        // Runs on the UI thread because the branches show dialogs and call the state interface.
        runOnUiThread {
            when (statusCode) {
                // service running
                20 -> {
                    // Pushes the current configuration before the running state is checked.
                    if (App.currentProfile.isProtectionEnabled) service.updateServiceConfiguration()

                    if (service.protectionEnabled && service.isCameraOpen()) {
                        repeatOnErrorCounter = 0
                        serviceStateInterface?.onUpdateInterface(true)
                    } else {
                        serviceStateInterface?.onUpdateInterface(false)
                    }
                }

                // camera permission missing
                22 -> {
                    serviceStateInterface?.onUpdateInterface(false)
                    if (requestPermission == true) requestCameraPermission()
                }

                // overlay permission missing
                21 -> {
                    serviceStateInterface?.onUpdateInterface(false)
                    if (requestPermission == true) showOverlayPermissionExplanationDialog()
                }

                // face detector could not be initialized
                26 -> {
                    // Shows the detector dialog and switches protection off; the state interface
                    // is not updated in this branch.
                    StyledDialog(
                        this,
                        3,
                        getString(R.string.detector_not_operational_title),
                        String.format("%s\n\n%s\n\n%s\n\n", getString(R.string.detector_not_operational_message), getString(R.string.detector_not_operational_message2), getString(R.string.detector_not_operational_message3)),
                        getString(R.string.got_it)
                    )
                    service.disableProtection()
                }

                23,
                24 -> {
                    serviceStateInterface?.onUpdateInterface(false)
                }

                // camera disabled: retry a few times
                3 -> {
                    Utils.Log("Camera disabled error ($statusCode) occurred. Trying to restart.")
                    // Pre-increment allows three retries 5 s apart, and each retry re-reads the
                    // service's current code. The fourth consecutive error (counter 4) posts
                    // nothing, and here the interface is not updated, unlike codes 2 and 25.
                    if (++repeatOnErrorCounter <= 3) {
                        // The posted lambda keeps the service instance captured in this call.
                        delayHandler?.postDelayed({ handleServiceStatus(service.statusOrErrorCode) }, 5_000)
                    }
                }

                2,
                25 -> {
                    Utils.Log("Deep camera error ($statusCode) occurred. Trying to restart.")
                    // Same three-retry rule as code 3; once exhausted the interface is told
                    // protection is off.
                    if (++repeatOnErrorCounter <= 3) {
                        delayHandler?.postDelayed({ handleServiceStatus(service.statusOrErrorCode) }, 5_000)
                    } else {
                        serviceStateInterface?.onUpdateInterface(false)
                    }
                }
            }
        }
    }

    /**
     * Returns 19 when unbound or without a service, and in that case leaves lastServiceStatusCode
     * unchanged.
     */
    fun getServiceStatusCode(): Int? {
        if (!mBound || drasaLixService == null) return 19
        lastServiceStatusCode = drasaLixService!!.statusOrErrorCode
        return lastServiceStatusCode
    }

    /**
     * Launchers are created at construction because the Activity Result API needs registration
     * before the activity starts. Grant re-runs status handling with the service's current code;
     * denial offers a dialog that can ask again.
     */
    private val requestCameraPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it == true) {
                Utils.Log("Calling handleServiceStatusCodes() from onRequestPermissionResult()")
                if (mBound && drasaLixService != null) handleServiceStatus(drasaLixService!!.statusOrErrorCode)
            } else if (it == false) {
                StyledDialog(this,
                    1,
                    { requestCameraPermission() },
                    { },
                    getString(R.string.permission_camera_dialog_title),
                    getString(R.string.permission_camera_dialog_explanation),
                    getString(R.string.permission_button_show_permission),
                    getString(R.string.permission_button_no_thanks)
                )
            }
        }
    var serviceStateInterface: DrasaLixService.ServiceStateInterface? = null
    private fun requestCameraPermission() {
        requestCameraPermission.launch(Manifest.permission.CAMERA)
        userReturnsFromPermissionOrActivityResult = true
    }

    /**
     * The result is not acted on in either branch.
     */
    private val requestStepCounterPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it == true) {
            } else if (it == false) {
            }
        }
    private fun requestStepCounterPermission() {
        // ACTIVITY_RECOGNITION is a runtime permission only from Q; below that nothing is launched
        // and the flag stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestStepCounterPermission.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            userReturnsFromPermissionOrActivityResult = true
        }
    }

    /**
     * On grant the delegate is told first, then a location fetch starts, which now passes its
     * permission check.
     */
    private val requestLocationPermissions: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it == true) {
                locationDelegate?.onLocationPermissionGranted()
                requestLastKnownLocation()
            } else {
                Utils.Log("Location permission denied")
            }
        }
    fun requestLocationPermission() {
        requestLocationPermissions.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        userReturnsFromPermissionOrActivityResult = true
    }

    /**
     * The flag is cleared before enableProtection so protection is enabled once per request. The
     * listener is called whatever the result code.
     */
    val requestCalibrationResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (enableProtectionAfterCalibration) {
                enableProtectionAfterCalibration = false
                Utils.Log("Calling enableProtection() after calibration from onActivityResult() in DrasaLixActivity")
                enableProtection()
            }
            Utils.Log("requestCalibrationResult in DrasaLixActivity")
            requestActivityResultListener?.onCalibrationResult(it)
        }
    /**
     * After the overlay settings screen, status is re-handled only if a service reference exists
     * and the permission is now granted.
     */
    private val requestOverlayPermissionResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            drasaLixService?.let {
                if (PermissionManager.checkOverlayPermission(this)) {
                    Utils.Log("onResumeAfterPermissionsScreen canDrawOverlays == true")
                    handleServiceStatus(it.statusOrErrorCode)
                } else {
                    Utils.Log("onResumeAfterPermissionsScreen canDrawOverlays == false")
                }
            }
            requestActivityResultListener?.onOverlayPermissionResult(it)
        }

    /**
     * From Q the intent carries no package URI; below Q it carries this app's package URI.
     */
    private fun requestEnableOverlayPermission() {
        requestOverlayPermissionResult.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            } else {
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${applicationContext?.packageName}")
                )
            }
        )
        userReturnsFromPermissionOrActivityResult = true
    }

    private var eyeProtectionSuccessDialog: EyeProtectionStatusDialog? = null
    private var permissionsExplanationDialog: PermissionsExplanationDialog? = null

    /**
     * Dialog variant 4 when the overlay permission is missing, variant 5 otherwise; both lead to
     * the settings screen.
     */
    open fun showOverlayPermissionExplanationDialog() {
        if (!PermissionManager.checkOverlayPermission(this)) {
            StyledDialog(this, 4, { requestEnableOverlayPermission() })
        } else {
            StyledDialog(this, 5, { requestEnableOverlayPermission() })
        }
    }

    /**
     * The fragment is created before the finishing check, so the field holds it even when it is
     * not shown; showing is skipped on a finishing or destroyed activity.
     */
    fun showEyeProtectionStatusDialog(action: Int = 0) {
        eyeProtectionSuccessDialog = EyeProtectionStatusDialog.newInstance(action)
        if (isFinishing || isDestroyed) return
        eyeProtectionSuccessDialog?.show(supportFragmentManager, "eyeProtectionSuccessDialog")
    }

    /** Asks before logging out; [logout] runs when the user confirms. */
    fun confirmLogout(logout: Runnable) {
        StyledDialog(
            this,
            1,
            logout,
            null,
            getString(R.string.log_out),
            getText(R.string.log_out_dialog_message),
            getString(R.string.log_out),
            getString(R.string.cancel)
        )
    }

    /**
     * Returns true only when the advice dialog is shown in this call. The preference flag limits
     * it to one showing, and only while protection and camera are active.
     */
    fun showPickImageAdviceDialog(): Boolean {
        if (!mBound || drasaLixService == null) return false

        return if (drasaLixService!!.protectionEnabled && drasaLixService!!.isCameraOpen() && !App.sharedPreferencesManager.pickImageAdviceDialogShown) {
            StyledDialog(this,
                1,
                getString(R.string.disable_protection_pick_image_dialog_title),
                getString(R.string.disable_protection_pick_image_dialog_message),
                getString(R.string.got_it)
            )
            App.sharedPreferencesManager.pickImageAdviceDialogShown = true
            true
        } else {
            false
        }
    }

    /**
     * On the first enable only the status dialog appears and the flag is cleared; on later enables
     * the step counter permission is requested if missing.
     */
    fun performActionsOnProtectionEnabled() {
        if (App.sharedPreferencesManager.isEyeProtectionEnabledFirstTime) {
            App.sharedPreferencesManager.isEyeProtectionEnabledFirstTime = false
            showEyeProtectionStatusDialog()
        } else if (!PermissionManager.checkStepCounterPermission(this)) {
            requestStepCounterPermission()
        }
    }

    /**
     * Collects only the permissions still missing, and adds ACTIVITY_RECOGNITION only when action
     * is 1. The contract is launched even when the list is empty.
     */
    fun requestOnboardingPermissions(contract: ActivityResultLauncher<Array<String>>, action: Int) {

        val list: MutableList<String> = mutableListOf()

        if (!PermissionManager.checkCameraPermission(this)) {
            list.add(Manifest.permission.CAMERA)
        }
        if (!PermissionManager.checkLocationPermission(this)) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (!PermissionManager.checkStepCounterPermission(this) && action == 1) {
            list.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        Utils.Log("onClickShowPermissions() ${list.toTypedArray()}")
        contract.launch(list.toTypedArray())
        userReturnsFromPermissionOrActivityResult = true
    }

    fun showOnboardingPermissionsDialog(action: Int) {
        permissionsExplanationDialog = PermissionsExplanationDialog.newIntent(action)
        if (isFinishing || isDestroyed) return
        permissionsExplanationDialog?.show(supportFragmentManager, "permissionsExplanationDialog")
    }

    /**
     * The flag is stored after launching and is read when the result callback runs later.
     */
    fun requestCalibrationResult(profile: Profile = App.currentProfile, enableProtectionAfter: Boolean = false) {
        requestCalibrationResult.launch(CalibrationActivity.newIntent(this, profile))
        userReturnsFromPermissionOrActivityResult = true
        enableProtectionAfterCalibration = enableProtectionAfter
    }

    var tryStartingOnSurfaceTextureAvailable = true
    /**
     * Does nothing without cameraControl or the camera permission. The face detector is configured
     * on every call, but start runs only when the camera is not open. A start failure releases the
     * camera; firstStart is kept in tryStartingOnSurfaceTextureAvailable.
     */
    fun startCamera(interfaceDelegate: DrasaLixCameraControl.FaceDetectionInterface, faceDetectorMode: Int? = null, firstStart: Boolean = true) {
        if (!this::cameraControl.isInitialized) return

        tryStartingOnSurfaceTextureAvailable = firstStart
        if (PermissionManager.checkCameraPermission(this)) {

            initializeFaceDetector(interfaceDelegate, faceDetectorMode)

            try {
                if (!cameraControl.isCameraOpen()) cameraControl.start()
            } catch (e: Exception) {
                releaseCamera()
                Utils.Log("Camera start exception: ${e.message}")
            }
        }
    }

    fun stopCamera() {
        if (this::cameraControl.isInitialized && cameraControl.isCameraOpen()) cameraControl.stop()
    }

    fun releaseCamera() {
        if (this::cameraControl.isInitialized) cameraControl.release()
    }

    private fun initializeFaceDetector(interfaceDelegate: DrasaLixCameraControl.FaceDetectionInterface, faceDetectorMode: Int?) {
        if (!this::cameraControl.isInitialized) return

        // A null mode falls back to 1.
        cameraControl.configureFaceDetector(interfaceDelegate, faceDetectorMode ?: 1)
    }

    /**
     * Holds one listener; each set replaces the previous one.
     */
    private var requestActivityResultListener: RequestActivityResultInterface? = null

    interface RequestActivityResultInterface {
        fun onOverlayPermissionResult(result: ActivityResult)
        fun onCalibrationResult(result: ActivityResult)
    }

    open fun setRequestActivityResultListener(listener: RequestActivityResultInterface) {
        requestActivityResultListener = listener
    }

    /**
     * Keeps the network scan active only while the activity is in the foreground.
     */
    override fun onPause() {
        cancelNetworkScan(application)
        super.onPause()
    }

    override fun onResume() {
        Utils.Log("Calling onResume() in DrasaLixActivity")
        initNetworkScan(application, activityNetwork = this)
        if (userReturnsFromPermissionOrActivityResult) userReturnsFromPermissionOrActivityResult = false
        super.onResume()
    }

    /**
     * When bound, the current status is handled at once. Otherwise the service is started and
     * bound, and for a regular connection with startAutomatically the status is handled in
     * onServiceConnected.
     */
    fun enableProtection() {
        if (mBound) {
            if (drasaLixService != null) handleServiceStatus(drasaLixService!!.statusOrErrorCode)
        } else {
            Utils.Log("Calling createServiceInstanceAndBind() from enableProtection() in DrasaLixActivity")
            bindWithServiceConnection()
        }
    }

    fun disableProtection() {
        if (mBound) {
            if (drasaLixService != null) drasaLixService!!.disableProtection()
        }
    }

    fun stopService() {
        if (mBound) {
            if (drasaLixService != null) {
                // Asks the service to destroy itself with false as the argument; nothing happens
                // unless bound.
                drasaLixService!!.destroy(false)
            }
        }
    }

    var serviceConnection: ServiceConnection? = null
    var drasaLixService: DrasaLixService? = null
    /**
     * Set true in onServiceConnected, false in onServiceDisconnected and in onDestroy.
     */
    var mBound = false
    /**
     * Tracks whether bindService was called, so onDestroy unbinds even if the connection never
     * completed.
     */
    private var serviceBindRequested = false
    /**
     * Needs serviceConnection from one of the initialize methods, otherwise it returns without
     * starting anything. The service is started in the foreground before binding, and the watchdog
     * is started afterwards.
     */
    fun bindWithServiceConnection() {
        val connection = serviceConnection ?: return

        val serviceIntent = Intent(applicationContext, DrasaLixService::class.java)
        startForegroundService(serviceIntent)
        bindService(serviceIntent, connection, Context.BIND_IMPORTANT)
        serviceBindRequested = true
        App.startServiceWatchdog(this)
    }

    var serviceWasInstantiatedOnCreate = false

    /**
     * Acts only when a service instance already exists, and binds without starting it. On connect,
     * active protection is switched off and protectionWasEnabledOnCreate records that. Neither the
     * state interface nor status handling is attached here.
     */
    fun initializeEyeCheckServiceConnection() {
        if (DrasaLixService.isInstanceCreated()) {
            serviceWasInstantiatedOnCreate = true
            val connection = object : ServiceConnection {

                override fun onServiceConnected(className: ComponentName, service: IBinder) {
                    val binder = service as DrasaLixService.LocalBinder

                    mBound = true
                    drasaLixService = binder.getService()
                    drasaLixService?.let {
                        if (it.protectionEnabled && it.isCameraOpen()) {
                            protectionWasEnabledOnCreate = true
                            it.disableProtection()
                        }
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    mBound = false
                }
            }
            val serviceIntent = Intent(applicationContext, DrasaLixService::class.java)
            bindService(serviceIntent, connection, Context.BIND_IMPORTANT)
            serviceBindRequested = true
            serviceConnection = connection
        }
    }

    var protectionWasEnabledOnCreate = false
    var enableProtectionAfterCalibration = false
    /**
     * Only builds the connection; binding happens later in bindWithServiceConnection.
     */
    fun initializeRegularServiceConnection(startAutomatically: Boolean = true) {
        serviceConnection = object : ServiceConnection {

            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val binder = service as DrasaLixService.LocalBinder

                mBound = true
                drasaLixService = binder.getService()
                drasaLixService?.let {
                    // Records whether protection was active when the connection came up.
                    protectionWasEnabledOnCreate = (it.protectionEnabled && it.isCameraOpen())
                    // Passes the interface as it is at connection time; assigning
                    // serviceStateInterface later does not reach the service through this call.
                    it.setServiceStateInterface(serviceStateInterface)
                    if (startAutomatically) {
                        Utils.Log("Calling handleServiceStatusCodes() from onServiceConnected() in DrasaLixActivity")
                        handleServiceStatus(it.statusOrErrorCode)
                    }
                }
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
                mBound = false
            }
        }
    }

    override fun onDestroy() {
        if (mBound || serviceBindRequested) {
            // Unbinds whenever a bind was requested, then resets mBound so that later service
            // calls are skipped.
            serviceConnection?.let { unbindService(it) }
            mBound = false
            serviceBindRequested = false
        }
        super.onDestroy()
    }

    // UC

    fun setCalibrationFactorsUC(profile: Profile, head: Float, ipd: Float) {
        // Runs on the IO scope; success is ignored and failure goes to onSetCalibrationError.
        setCalibrationUC.execute(
            { it.either(::onSetCalibrationError, { }) },
            SetCalibration.Params(profile, head, ipd),
            coroutineScope
        )
    }

    /**
     * Shows a short toast and logs the failure.
     */
    private fun onSetCalibrationError(failure: Failure) {
        Toast.makeText(applicationContext, getString(R.string.calibration_incorrect), Toast.LENGTH_SHORT).show()
        Utils.Log("Calibration error: $failure")
    }

    fun getCalibrationFactors(profile: Profile = App.currentProfile): List<Float> {
        // Factors are stored per profile code and per device make and model.
        return App.sharedPreferencesManager.getCalibrationFromUserDataAccount(profile.code, App.currentDeviceCharacteristics.makeAndModel)
    }

    fun isCalibrationRequired(calibrationFactors: List<Float>): Boolean {
        // Calibration counts as required when the first two factors are both exactly 1f, for
        // example [1f, 1f] gives true and [1.05f, 1f] gives false. The list needs at least two
        // entries.
        return calibrationFactors[1] == 1f && calibrationFactors[0] == 1f
    }

    fun getDisplayHeight():Int? = App.currentDeviceCharacteristics.displaySizePixels?.height
    fun getDisplayWidth():Int? = App.currentDeviceCharacteristics.displaySizePixels?.width
    /**
     * Uses the larger of the two DPI values, for example [400f, 420f] gives 420f; null when the
     * DPI is unknown.
     */
    fun getDisplayDPI():Float? = App.currentDeviceCharacteristics.displayDPI?.let { max(it[0], it[1]) }

    interface LastKnownLocationInterface {
        fun onLocationPermissionGranted()
        fun onLastKnownLocationReceived()
    }

    private var locationDelegate: LastKnownLocationInterface? = null

    /**
     * With the permission, a non-null last location replaces App.lastKnownLocation. Geocoding then
     * uses App.lastKnownLocation even when this fetch returned null. The delegate is notified on
     * every path. Without the permission it is notified at once and, if asked, the permission is
     * requested; a later grant calls this again.
     */
    fun requestLastKnownLocation(askPermissionsIfMissing: Boolean = false) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        var mLocationRequest = LocationRequest.create()
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        mLocationRequest.setInterval(10_000)
        mLocationRequest.setFastestInterval(1_000)

        if (PermissionManager.checkLocationPermission(this)) {
            Utils.Log("requestLastKnownLocation() permissions OK")
            fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
                Utils.Log("fusedLocationClient.lastLocation.addOnSuccessListener")
                if (location != null) {
                    App.lastKnownLocation = location
                    Utils.Log("Last known location: ${App.lastKnownLocation}")
                }

                try {
                    // Uses the locale from Localization.gcl() and asks for at most one address.
                    val geocoder = Geocoder(this, Localization.gcl())
                    val addresses = geocoder.getFromLocation(App.lastKnownLocation.latitude, App.lastKnownLocation.longitude, 1)
                    // The first address's country code is saved to preferences and to App; an
                    // IOException only logs.
                    addresses?.getOrNull(0)?.countryCode?.let {
                        App.sharedPreferencesManager.lastKnownCountryCode = it
                        App.lastKnownCountry = it
                        Utils.Log("Last known country: $it")
                    }
                } catch (e: IOException) {
                    Utils.Log("GeoCoder failed in DrasaLixActivity.")
                }

                locationDelegate?.onLastKnownLocationReceived()
            }
        } else {
            locationDelegate?.onLastKnownLocationReceived()
            if (askPermissionsIfMissing) requestLocationPermission()
        }
    }

    fun navigateToHome() {
        startActivity(ActivityHome.newIntent(this))
    }

    /**
     * The fragment tag picks which screen ProfileDetailActivity opens.
     */
    fun navigateToProfileDetails(profile: Profile = App.currentProfile, action: Int = 0) {
        startActivity(ProfileDetailActivity.Factory.newIntent(this, profile, "profileFragment", action))
    }

    fun navigateToProfileEdit(profile: Profile = App.currentProfile) {
        startActivity(ProfileDetailActivity.Factory.newIntent(this, profile, "profileEditFragment"))
    }

    fun navigateToCentersDirectory(center: Center = Center.empty(), action: Int = 0) {
        startActivity(ActivityCenters.Factory.newIntent(this, center, action))
    }

    fun getCountryCode(): String? {
        // The saved preference wins; the in-memory country is used only when it is null.
        return App.sharedPreferencesManager.lastKnownCountryCode ?: App.lastKnownCountry
    }

    fun setLastKnownLocationDelegate(delegate: LastKnownLocationInterface) {
        locationDelegate = delegate
    }
}
