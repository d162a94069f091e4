/*
 * Runs a camera-based distance calibration for one profile and turns the measured head and IPD
 * distances into two scale factors. onCreate picks the profile, then either shows the tutorial or
 * goes to the camera permission check, and changeStep(STEP_CALIBRATION) starts the camera with a
 * face detection callback. That callback writes the latest uncalibrated distances and the faceLost
 * flag, and the connectivity callbacks write internetConnectionAvailable; toggleConfirmButton
 * reads both flags to set the confirm button. On confirm, onCalibrationConfirmButtonPressed reads
 * the stored distances, saves factors that fall within range and returns
 * RESULT_CALIBRATION_COMPLETED. Back-press skipping and most pauses return
 * RESULT_CALIBRATION_SKIPPED instead.
 */
package org.drasalix.myopia.kotlin.presentation.calibration

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Parcelable
import android.view.TextureView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible

import org.drasalix.myopia.R
import org.drasalix.myopia.java.camera.CameraPreviewTextureView
import org.drasalix.myopia.java.camera.DrasaLixCameraControl
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.EyeCheckInstructionsView
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity

class CalibrationActivity : DrasaLixActivity() {

	private lateinit var cameraPreview: CameraPreviewTextureView
	private var faceLost = false
	private lateinit var profile: Profile
	/**
	 * Each detection callback overwrites these two values; if the user confirms before any
	 * detection, the default gives 300 / 100 = 3, which is outside the accepted range, so the
	 * attempt is rejected.
	 */
	private var uncalibratedDistanceHead = 100.0f
	private var uncalibratedDistanceIPD = 100.0f
	/**
	 * Holds head first, then IPD, and is replaced only when a confirm passes the range check.
	 */
	private var calibrationFactors: MutableList<Float> = arrayListOf(1.0f, 1.0f)
	private var internetConnectionAvailable = true
	/**
	 * A grant enters calibration only when the instructions view is found, hiding it first if it
	 * is visible; a denial shows a dialog whose positive action launches the same request again.
	 */
	private val requestCameraPermissionResult = registerForActivityResult(
		ActivityResultContracts.RequestPermission()
	) { isGranted: Boolean? ->
		if (isGranted == true) {
			findViewById<EyeCheckInstructionsView>(R.id.eciv_instructions)?.let { instructions ->
				if (instructions.isVisible) instructions.hideView()
				changeStep(STEP_CALIBRATION)
			}
		} else {
			// Permission request was denied.
			StyledDialog(
				this,
				3,
				{
					requestCameraPermission()
				},
				null,
				getString(R.string.permission_camera_dialog_title),
				getText(R.string.permission_camera_dialog_explanation),
				getString(R.string.permission_button_ask_again),
				getString(R.string.permission_button_no_thanks)
			)
		}
	}

	@Suppress("DEPRECATION")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_calibration)

		// Falls back from the intent extra to App.currentProfile, then to an empty profile, so
		// profile is always set before configureToolbar reads it.
		profile = intent.getParcelableExtra<Profile>(ARG_PROFILE)
			?: App.currentProfile
			?: Profile.empty()

		researchMode = App.sharedPreferencesManager.researchModeEnabled

		initListeners()
		configureToolbar()
		initializeEyeCheckServiceConnection()

		changeStep(STEP_INIT)
	}

	private fun changeStep(position: Int) {
		when (position) {
			STEP_INIT -> {
				findViewById<TextView>(R.id.tv_text)?.text =
					getString(R.string.calibration_screen_message, 30)
				findViewById<LinearLayout>(R.id.ll_illustrations)?.hide()
				findViewById<Button>(R.id.bt_confirm)?.setText(getString(R.string.confirm))
				findViewById<CalibrationOverlay>(R.id.co_calibration_overlay)?.hide()
				hideLoader()
				// Must follow hideLoader, because hideLoader re-enables the confirm button.
				findViewById<Button>(R.id.bt_confirm)?.setEnabled(false)
			}
			STEP_CALIBRATION -> {
				// The loader stays up and confirm stays disabled until the first face detection
				// calls hideLoader.
				showLoader()
				findViewById<CalibrationOverlay>(R.id.co_calibration_overlay)?.show()
				initializeAndStartCamera()
				// Research mode shows the debug text, which receives face rect details, and hides
				// the normal illustrations and message.
				if (researchMode) {
					findViewById<TextView>(R.id.tv_debug)?.show()
					// Hide regular screen
					findViewById<ImageView>(R.id.iv_waves)?.hide()
					findViewById<LinearLayout>(R.id.ll_illustrations)?.hide()
					findViewById<TextView>(R.id.tv_text)?.hide()
				} else {
					findViewById<LinearLayout>(R.id.ll_illustrations)?.show()
				}
			}
		}
		// currentStep lives in the companion object, so every instance of this activity shares it.
		currentStep = position
	}

	private fun initListeners() {
		findViewById<EyeCheckInstructionsView>(R.id.eciv_instructions)?.let { instructions ->
			instructions.alpha = 0f
			// With the tutorial flag set, the camera is reached only through the tutorial's
			// confirm button, which checks the camera permission first.
			if (App.sharedPreferencesManager.showCalibrationTutorial) {
				instructions.showView(5)
				instructions.setViewInteractionInterface(object :
					EyeCheckInstructionsView.ViewInteractionInterface {
					override fun onConfirmButtonPressed() {
						when {
							PermissionManager.checkCameraPermission(this@CalibrationActivity) -> {
								instructions.hideView()
								changeStep(STEP_CALIBRATION)
							}
							else -> requestCameraPermission()
						}
					}
				})
			} else {
				// Without the tutorial, the camera permission check runs immediately during
				// onCreate.
				instructions.hide()
				when {
					PermissionManager.checkCameraPermission(this) -> changeStep(STEP_CALIBRATION)
					else -> requestCameraPermission()
				}
			}
		}

		findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
			onCalibrationConfirmButtonPressed()
		}
	}

	private fun requestCameraPermission() {
		requestCameraPermissionResult.launch(Manifest.permission.CAMERA)
	}

	private fun configureToolbar() {
		findViewById<Toolbar>(R.id.toolbar_home)?.let {
			setSupportActionBar(it)
			supportActionBar?.setDisplayShowTitleEnabled(false)
		}
		if (::profile.isInitialized) {
			findViewById<TextView>(R.id.tv_toolbar_title)?.text =
				profile.getNameOrAlias(getString(R.string.profile))
			findViewById<UserAvatar>(R.id.ua_toolbar_avatar)
				?.setImageFromString(this, profile.image)
		}
	}

	inner class CameraPreviewSurfaceTextureListener : TextureView.SurfaceTextureListener {
		override fun onSurfaceTextureAvailable(
			surfaceTexture: SurfaceTexture,
			i: Int,
			i2: Int
		) {
			Utils.Log("onSurfaceTextureAvailable")
			// Starts the camera only when the inherited tryStartingOnSurfaceTextureAvailable flag
			// says the earlier start attempt has to wait for the surface.
			if (tryStartingOnSurfaceTextureAvailable) {
				startCamera(faceDetectionInterface, null, false)
			}
		}

		override fun onSurfaceTextureSizeChanged(
			surfaceTexture: SurfaceTexture,
			i: Int,
			i2: Int
		) {
		}

		/**
		 * Returning false tells TextureView that this listener, not the view, is responsible for
		 * releasing the SurfaceTexture.
		 */
		override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
			return false
		}

		override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
	}

	/**
	 * Builds a new camera control on each call and configures it fully before startCamera; any
	 * exception is only printed, which leaves the loader showing.
	 */
	private fun initializeAndStartCamera() {
		cameraPreview = findViewById(R.id.atv_camera_preview)
		cameraPreview.surfaceTextureListener = CameraPreviewSurfaceTextureListener()
		cameraControl = DrasaLixCameraControl.Builder(cameraPreview).build()
		try {
			cameraControl.registerCamera2StateCallback(cameraStateInterface)
			cameraControl.setDisplayRotation(0)
			cameraControl.setPreviewSize(App.currentDeviceCharacteristics.previewSize)
			cameraControl.setPreviewPixelAngle(App.currentDeviceCharacteristics.previewPixelAngle)
			findViewById<CalibrationOverlay>(R.id.co_calibration_overlay)?.initialize(
				cameraControl.getPreviewSize(),
				researchMode
			)
			startCamera(faceDetectionInterface, null, true)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Example: in mode 0 a head distance of 150 gives 300 / 150 = 2.0 for both factors and is
	 * accepted. In other modes an IPD distance of 400 gives 0.75. Only distances from 150 to 1200
	 * produce factors inside the range.
	 */
	private fun onCalibrationConfirmButtonPressed() {
		val calibrationFactorHead: Float
		val calibrationFactorIPD: Float
		// Mode 0 reports only a head distance, so the IPD factor copies the head factor.
		when (cameraControl.getFaceDetectorMode()) {
			0 -> {
				calibrationFactorHead = 300f / uncalibratedDistanceHead
				calibrationFactorIPD = calibrationFactorHead
			}
			else -> {
				calibrationFactorIPD = 300f / uncalibratedDistanceIPD
				calibrationFactorHead = 300f / uncalibratedDistanceHead
			}
		}
		// Both factors must pass; one failing factor shows the retry dialog and keeps the camera
		// running.
		if (calibrationFactorHead in CALIBRATION_FACTOR_CORRECTNESS_RANGE
			&& calibrationFactorIPD in CALIBRATION_FACTOR_CORRECTNESS_RANGE) {
			// Order is head first, then IPD.
			calibrationFactors = arrayListOf(calibrationFactorHead, calibrationFactorIPD)
			// The factors are saved before the camera stops and the activity finishes.
			setCalibrationFactorsUC(profile, calibrationFactorHead, calibrationFactorIPD)
			stopCamera()
			setResult(RESULT_CALIBRATION_COMPLETED)
			finish()
		} else {
			StyledDialog(
				this,
				1,
				getString(R.string.calibration_incorrect_dialog_title),
				getString(R.string.calibration_incorrect_dialog_text, getString(R.string.format_distance_cm, 30)),
				getString(R.string.got_it)
			)
		}
		// Logs on both branches, including rejected results.
		Utils.Log("Calibration result: $calibrationFactorIPD $calibrationFactorHead")
	}

	@Suppress("DEPRECATION")
	override fun onBackPressed() {
		// The positive action stops the camera and returns skipped; the empty negative action
		// leaves calibration running.
		StyledDialog(
			this,
			3,
			{
				stopCamera()
				setResult(RESULT_CALIBRATION_SKIPPED)
				finish()
			},
			{
			},
			getString(R.string.calibration_skip_dialog_title),
			getString(R.string.calibration_skip_dialog_text),
			getString(R.string.yes_skip),
			getString(R.string.no_continue)
		)
	}

	private fun toggleConfirmButton() {
		findViewById<Button>(R.id.bt_confirm)?.let {
			// Enabled only while the network is connected and a face is currently tracked.
			it.isEnabled = internetConnectionAvailable && !faceLost
		}
	}

	@Suppress("DEPRECATION")
	private inner class FaceDetectionInterface : DrasaLixCameraControl.FaceDetectionInterface {

		override fun onFaceDetected(detectionResult: Bundle) {
			// Mode 0 reads only element 0 as the head distance, and mode 1 reads element 0 as the
			// head distance and element 1 as the IPD distance. Other modes leave both distances
			// unchanged but still update the overlay and clear faceLost.
			when (detectionResult.getInt("detectionResultMode")) {
				0 -> {
					detectionResult.getFloatArray("detectionResultDistance")
						?.let { uncalibratedDistanceHead = it[0] }
				}
				1 -> {
					detectionResult.getFloatArray("detectionResultDistance")?.let {
						uncalibratedDistanceHead = it[0]
						uncalibratedDistanceIPD = it[1]
					}
				}
			}
			findViewById<CalibrationOverlay>(R.id.co_calibration_overlay)?.onFaceDetected(
				detectionResult
			)
			if (researchMode) {
				val rect: Rect? =
					detectionResult.getParcelable<Parcelable>("detectionResultFaceRect") as? Rect
				if (rect != null) {
					// View changes from detection callbacks are posted with runOnUiThread, so they
					// work whatever thread the detector calls from.
					runOnUiThread {
						findViewById<TextView>(R.id.tv_debug)?.text = String.format(
							"%s, %dx%d, c: [%d, %d]",
							rect.toString(),
							rect.width(),
							rect.height(),
							rect.centerX(),
							rect.centerY()
						)
					}
				}
			}
			// hideLoader enables the button unconditionally, so toggleConfirmButton runs right
			// after it to apply the connectivity and face rules again.
			this@CalibrationActivity.faceLost = false
			runOnUiThread {
				hideLoader()
				toggleConfirmButton()
			}
		}

		override fun onFaceLost() {
			this@CalibrationActivity.faceLost = true
			runOnUiThread { toggleConfirmButton() }
		}

	}

	/**
	 * Created once with the activity and passed to every startCamera call, including the restart
	 * from the surface listener.
	 */
	private var faceDetectionInterface: DrasaLixCameraControl.FaceDetectionInterface = FaceDetectionInterface()

	override fun onPause() {
		super.onPause()
		// Unless the inherited flag is set, any pause ends calibration as skipped.
		if (!userReturnsFromPermissionOrActivityResult) {
			stopCamera()
			setResult(RESULT_CALIBRATION_SKIPPED)
			finish()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		releaseCamera()
		// Passes protectionWasEnabledOnCreate to the service; nothing is updated when
		// drasaLixService is null.
		drasaLixService?.updateServiceConfiguration(protectionWasEnabledOnCreate)
	}

	override fun isConnected() {
		internetConnectionAvailable = true
		// Restoring the connection hides the offline status bar and re-checks the confirm button.
		findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
		toggleConfirmButton()
	}

	override fun isDisconnected() {
		internetConnectionAvailable = false
		// Losing the connection shows the offline message and disables confirm through
		// toggleConfirmButton.
		findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(getString(R.string.status_offline))
		toggleConfirmButton()
	}

	private fun showLoader() {
		findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
		findViewById<Button>(R.id.bt_confirm)?.isEnabled = false
	}

	private fun hideLoader() {
		findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
		findViewById<Button>(R.id.bt_confirm)?.isEnabled = true
	}

	companion object {
		const val RESULT_CALIBRATION_COMPLETED: Int = 0
		const val RESULT_CALIBRATION_SKIPPED: Int = 1

		const val STEP_INIT = 0
		const val STEP_CALIBRATION = 1

		const val ARG_PROFILE = "argProfile"

		/**
		 * Closed range, so factors of exactly 0.25 and 2.0 are both accepted.
		 */
		val CALIBRATION_FACTOR_CORRECTNESS_RANGE = .25f .. 2f

		/**
		 * Companion state shared by every instance and overwritten in onCreate from the
		 * preferences.
		 */
		var researchMode = false

		var currentStep: Int = 0

		/**
		 * Passing a null profile puts a null extra, and onCreate then falls back to
		 * App.currentProfile or an empty profile.
		 */
		fun newIntent(context: Context, profile: Profile? = App.currentProfile): Intent {
			return Intent(context, CalibrationActivity::class.java).apply {
				putExtras(Bundle().apply {
					putParcelable(ARG_PROFILE, profile)
				})
			}
		}
	}
}
