/*
 * Acts as the base activity for eye checks. Public fields hold the check's setup and progress, and
 * subclasses and their fragments set them. Once camera permission is held, it picks the first step
 * and reports it through ChildActivityInterface, which must be registered with
 * setChildActivityInterface first or the step is dropped. initializeAndStartCamera builds
 * cameraControl. Face-detection results then flow through faceDetectionInterface, are scaled by
 * calibrationFactors, and reach the ShareDistanceInterface delegate. calibrationFactors must be
 * assigned before checkPermissionsAndStart runs or any detection arrives, because reading an unset
 * lateinit throws.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.Manifest
import android.os.Bundle
import android.graphics.SurfaceTexture
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import org.drasalix.myopia.R
import org.drasalix.myopia.java.camera.CameraPreviewTextureView
import org.drasalix.myopia.java.camera.DrasaLixCameraControl
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome

abstract class ActivityEyeCheck : DrasaLixActivity() {
    // region fields: forms and jobs
    lateinit var calibrationFactors: List<Float>
    lateinit var profile: Profile

    /**
     * Compared against the EYE_CHECK_TYPE_* constants in checkPermissionsAndStart, where any other
     * value selects no step at all.
     */
    var eyeCheckType: Int = 0
    var correctionType: Int = 0
    var userWantsCalibration: Boolean = false
    var quickBinocularMode: Boolean = false

    var daysSinceLastCheck: Int = -1

    var currentStep: Int = -1
    var nextStepFromOnActivityResult: Int = -1
    /**
     * Decides in onBackPressed whether leaving needs confirmation, and is the only value written
     * to the saved instance state.
     */
    var currentFragmentTag: String = "fragmentEyeCheckStart"

    var measurementType: String = "home_alone"

    var currentEye: String = "os"
    var stimulusType: String = "landoltC"
    var stimulusColor: String = "blackOnWhite"

    private var cameraPreview: CameraPreviewTextureView? = null
    // endregion fields: forms and jobs

    // region services and managers
    private var shareDistanceInterface: ShareDistanceInterface? = null
    /**
     * Stays null until setChildActivityInterface is called, and until then every safe call through
     * it does nothing.
     */
    private var childActivityInterface: ChildActivityInterface? = null
    // endregion services and managers

    val profileAge: Int get() {
        // Returns 0 instead of throwing when profile has not been assigned yet.
        return if (::profile.isInitialized) {
            profile.getAgeFromDateOfBirth()
        } else {
            0
        }
    }

    val profileBirthday: String get() {
        // Returns a fixed fallback string when profile has not been assigned yet.
        return if (::profile.isInitialized) {
            profile.formattedBirthday
        } else {
            "1995/05/15"
        }
    }

    /**
     * Requests and handles camera permission
     */

    private val requestCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted == true) {
                // A grant runs the whole start sequence again so the step can be chosen now. A
                // denial changes nothing, so no step is sent.
                checkPermissionsAndStart()
            }
        }

    /**
     * Calibration is needed or requested: every type goes to step 1. Otherwise it goes to step 2,
     * except visual acuity in quickBinocularMode, which goes to step 6. For example, visual acuity
     * with usable factors, no request and quickBinocularMode true sends onChangeStep(6).
     */
    fun checkPermissionsAndStart() {
        if (PermissionManager.checkCameraPermission(this)) {
            if (!isCalibrationRequired(calibrationFactors) && !userWantsCalibration) {
                when (eyeCheckType) {
                    EYE_CHECK_TYPE_MYOPIA -> {
                        childActivityInterface?.onChangeStep(2)
                    }
                    EYE_CHECK_TYPE_READING_GLASSES -> {
                        childActivityInterface?.onChangeStep(2)
                    }
                    EYE_CHECK_TYPE_VISUAL_ACUITY -> {
                        if (quickBinocularMode) {
                            childActivityInterface?.onChangeStep(6)
                        } else {
                            childActivityInterface?.onChangeStep(2)
                        }
                    }
                }
            } else {
                when (eyeCheckType) {
                    EYE_CHECK_TYPE_MYOPIA -> {
                        childActivityInterface?.onChangeStep(1)
                    }
                    EYE_CHECK_TYPE_READING_GLASSES -> {
                        childActivityInterface?.onChangeStep(1)
                    }
                    EYE_CHECK_TYPE_VISUAL_ACUITY -> {
                        childActivityInterface?.onChangeStep(1)
                    }
                }
            }
        } else {
            // Without permission the request is launched, and its callback calls this method
            // again.
            requestCameraPermission()
        }
    }

    private fun requestCameraPermission() {
        requestCameraPermission.launch(Manifest.permission.CAMERA)
    }

    // endregion handle permission request

    fun setChildActivityInterface(delegate: ChildActivityInterface) {
        this.childActivityInterface = delegate
    }

    companion object {
        // region constants
        const val EYE_CHECK_TYPE_MYOPIA: Int = 0
        const val EYE_CHECK_TYPE_READING_GLASSES: Int = 1
        const val EYE_CHECK_TYPE_VISUAL_ACUITY: Int = 2
        // endregion constants

        const val ARMS_LENGTH: Float = 700.0f
    }

    // region research mode features
    lateinit var menuItemResearchModeFeatures: MenuItem

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // In quick binocular mode no menu is inflated, so menuItemResearchModeFeatures stays unset
        // and toggleResearchModeButton ignores calls.
        if (!quickBinocularMode) {
            menuInflater.inflate(R.menu.eye_check_menu, menu)
            menuItemResearchModeFeatures = menu.findItem(R.id.action_research_mode_features)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_eye_check_calibration -> {
                StyledDialog(
                    this,
                    1,
                    {
                        // In this class the flag is read only in checkPermissionsAndStart, so the
                        // choice takes effect the next time that method runs.
                        userWantsCalibration = true
                        Toast.makeText(
                            this,
                            getString(R.string.calibration_will_be_included),
                            Toast.LENGTH_LONG
                        ).show()
                    },
                    {
                        userWantsCalibration = false
                    },
                    getString(R.string.request_calibration_dialog_title),
                    getString(R.string.calibration_dialog_message),
                    getString(R.string.yes_please),
                    getString(R.string.no_thanks)
                )
                return true
            }
            // The toolbar up arrow goes through onBackPressed, so it gets the same confirmation as
            // the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun toggleResearchModeButton(visible: Boolean, text: String = "") {
        // Does nothing when the menu item was never assigned. An empty text keeps the current
        // title.
        if (this::menuItemResearchModeFeatures.isInitialized) {
            menuItemResearchModeFeatures.isVisible = visible
            if (text.isNotEmpty()) menuItemResearchModeFeatures.title = text
        }
    }
    // endregion research mode features

    // region camera listener
    interface ShareDistanceInterface {
        /**
         * The eye-openness values default to null, and faceDetectionInterface in this class passes
         * only the distance.
         */
        fun onFaceDetected(distance: Float, leftEyeOpen: Float? = null, rightEyeOpen: Float? = null)
        fun onFaceLost()
    }

    inner class CameraPreviewSurfaceTextureListener : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            Utils.Log("onSurfaceTextureAvailable")
            // The camera starts here only when tryStartingOnSurfaceTextureAvailable allows
            // it. This call passes false, unlike the start in initializeAndStartCamera.
            if (tryStartingOnSurfaceTextureAvailable)
                // Passes firstStart = false, unlike the start in initializeAndStartCamera.
                startCamera(faceDetectionInterface, firstStart = false)
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            Utils.Log("onSurfaceTextureSizeChanged")
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            Utils.Log("onSurfaceTextureDestroyed")
            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    fun initializeAndStartCamera(
        textureView: CameraPreviewTextureView,
        delegate: ShareDistanceInterface
    ) {
        this.cameraPreview = textureView
        // The listener is attached before the camera starts, so a later surface availability can
        // start it again when tryStartingOnSurfaceTextureAvailable permits.
        this.cameraPreview?.surfaceTextureListener = CameraPreviewSurfaceTextureListener()
        this.cameraControl = (
            DrasaLixCameraControl.Builder(
                this.cameraPreview
                    ?: throw UninitializedPropertyAccessException("cameraPreview")
            ).build()
        )
        this.shareDistanceInterface = delegate

        this.cameraControl.apply {
            // Any exception while configuring or starting is only printed, so on failure the
            // camera stays stopped and no distance callbacks come.
            try {
                registerCamera2StateCallback(cameraStateInterface)
                setDisplayRotation(Surface.ROTATION_0)
                setPreviewSize(App.currentDeviceCharacteristics.getPreviewSize())
                setPreviewPixelAngle(App.currentDeviceCharacteristics.getPreviewPixelAngle())
                startCamera(faceDetectionInterface, firstStart = true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var faceDetectionInterface: DrasaLixCameraControl.FaceDetectionInterface =
        object : DrasaLixCameraControl.FaceDetectionInterface {
            override fun onFaceDetected(value: Bundle) {
                // Mode 0 uses distance index 0 with factor 0, and mode 1 uses index 1 with factor
                // 1. For example, mode 1 with distances [400, 500] and factors [1.0, 1.2] reports
                // 600. Other modes and a missing array are ignored.
                when (value.getInt("detectionResultMode")) {
                    0 -> {
                        val result = value.getFloatArray("detectionResultDistance")
                        if (result != null) {
                            shareDistanceInterface?.onFaceDetected(
                                (result[0] * calibrationFactors[0])
                            )
                        }
                    }
                    1 -> {
                        val result = value.getFloatArray("detectionResultDistance")
                        if (result != null) {
                            shareDistanceInterface?.onFaceDetected(
                                (result[1] * calibrationFactors[1])
                            )
                        }
                    }
                }
            }

            // Passes the loss straight on, and does nothing if no delegate has been set.
            override fun onFaceLost() {
                shareDistanceInterface?.onFaceLost()
            }
        }

    override fun onPause() {
        // The camera is stopped on every pause, before the superclass handles the pause.
        stopCamera()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseCamera()
        // Passes protectionWasEnabledOnCreate to updateServiceConfiguration only while mBound is
        // true.
        if (mBound) {
            drasaLixService?.updateServiceConfiguration(
                protectionWasEnabledOnCreate
            )
        }
    }
    // endregion camera listener

    // region implement DrasaLixActivity callback
    interface ChildActivityInterface {
        fun onShowLoader()
        fun onHideLoader()
        fun onChangeStep(step: Int)
    }

    open fun showLoader() {
        childActivityInterface?.onShowLoader()
    }

    open fun hideLoader() {
        childActivityInterface?.onHideLoader()
    }

    /**
     * Connecting needs no action in this activity.
     */
    override fun isConnected() {
    }

    override fun isDisconnected() {
        // Leaves for the home screen and closes only when the account has a parent profile.
        // Otherwise the activity stays open.
        if (App.currentUserAccount.getParentProfile() != null) {
            startActivity(ActivityHome.newIntent(this))
            finish()
        }
    }

    // endregion implement DrasaLixActivity callback

    // region state and navigation
    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            // Only the fragment tag is saved under "argPage". The other progress fields are not
            // written to the bundle.
            putString("argPage", currentFragmentTag)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // The start and finish screens close directly. Any other tag asks for confirmation first,
        // and because the negative action is null, declining keeps the measurement going.
        when (currentFragmentTag) {
            "fragmentEyeCheckStart",
            "fragmentEyeCheckFinish" -> finish()
            else -> {
                StyledDialog(
                    this,
                    3,
                    {
                        finish()
                    },
                    null,
                    getString(R.string.cancel_measurement_dialog_title),
                    getText(R.string.cancel_measurement_dialog_message),
                    getString(R.string.yes_cancel),
                    getString(R.string.no_continue)
                )
            }
        }
    }
    // endregion state and navigation
}
