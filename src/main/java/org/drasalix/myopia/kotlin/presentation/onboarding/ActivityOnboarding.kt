/*
 * Runs an onboarding screen that collects a birth year, gets camera calibration and then opens one
 * of two eye tests. onCreate sets the layout and reads a dynamic link, but only when the current
 * profile code is 0. It then sets up the UI, toolbar and listeners, and registers a
 * calibration-result callback. Continue starts calibration when camera permission is granted, and
 * otherwise goes through a permissions dialog whose button launches the permission request. A
 * calibration result of 0 saves the birth year through the view model and picks a test from
 * youngerThanForty, while connectivity callbacks toggle the button and status bar.
 */
package org.drasalix.myopia.kotlin.presentation.onboarding

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import java.util.Calendar
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.fadeOut
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.dialogs.PermissionsExplanationDialog
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityReadingGlasses
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityVisualAcuity

class ActivityOnboarding : DrasaLixActivity(), PermissionsExplanationDialog.ButtonInterface {

	/**
	 * Recomputed on every picker change and read when choosing the eye test. It starts true, which
	 * matches the picker's starting value of the current year (age 0).
	 */
	private var youngerThanForty: Boolean = true
	private val mViewModel by viewModel<ActivityOnboardingViewModel>()

	/**
	 * Holds 10 until onCreate converts 10 dp to pixels. configureAnimations runs after that
	 * conversion, so its offsets scale with screen density.
	 */
	private var tenDp: Float = 10F
	/**
	 * Keeps the infinitely repeating animators so onDestroy can cancel them.
	 */
	private val loopAnimators = mutableListOf<ObjectAnimator>()

	/**
	 * Registered as a field initializer so it exists before the activity starts. The result map is
	 * ignored: each permission is checked again, so the location and calibration steps run
	 * independently of each other.
	 */
	private val requestOnboardingPermissions: ActivityResultLauncher<Array<String>> =
		registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _: Map<String, @JvmSuppressWildcards Boolean> ->
			if (PermissionManager.checkLocationPermission(this@ActivityOnboarding)) {
				requestLastKnownLocation()
			}
			if (PermissionManager.checkCameraPermission(this@ActivityOnboarding)) {
				requestCalibrationResult(App.currentProfile)
			}
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_onboarding)

		tenDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			10F,
			resources.displayMetrics)

		// A profile code of 0 is treated as having no active session, so only then is a pending
		// dynamic link read.
		if (App.currentProfile.code == 0) {
			getDynamicLinkTreatment()
		} else {
			Log.w(TAG, "getDynamicLink not triggered because session is active")
		}

		// Clears the completed flag every time this screen is created.
		App.sharedPreferencesManager.onboardingCompleted = false

		configureUI()
		configureToolbar()
		setupListeners()

		setRequestActivityResultListener(object : DrasaLixActivity.RequestActivityResultInterface {
			override fun onCalibrationResult(result: ActivityResult) {
				Utils.Log("onCalibrationResult in ActivityOnboarding")

				// Result code 0 continues to the eye test and 1 shows a skipped toast. Any other
				// code does nothing, leaving the user on this screen.
				when (result.resultCode) {
					0 -> {
						proceedToOnboardingEyeCheck()
					}
					1 -> {
						Toast.makeText(this@ActivityOnboarding,
							getString(R.string.calibration_skipped),
							Toast.LENGTH_LONG).show()
					}
				}
			}

			override fun onOverlayPermissionResult(result: ActivityResult) {
			}
		})
	}

	private fun configureUI() {
		val currentYear: Int = Calendar.getInstance().get(Calendar.YEAR)

		// Continue stays disabled until the picker reaches a year more than 5 years before the
		// current one.
		findViewById<Button>(R.id.bt_wow_continue)?.isEnabled = false

		findViewById<ScrollView>(R.id.sv_main)?.apply {
			// Fades the toolbar background in once the content scrolls away from the top, and out
			// again at the top.
			viewTreeObserver?.addOnScrollChangedListener {
				if (scrollY > 0) {
					this@ActivityOnboarding.findViewById<View>(R.id.toolbar_background)?.fadeIn()
				} else {
					this@ActivityOnboarding.findViewById<View>(R.id.toolbar_background)?.fadeOut()
				}
			}
		}

		findViewById<NumberPicker>(R.id.np_year_of_birth)?.apply {
			this.minValue = 1920
			this.maxValue = currentYear
			this.value = maxValue
			// With the range of 1920 to the current year and no wrapping, the wheel cannot jump
			// from 1920 to the current year.
			wrapSelectorWheel = false

			// With current year Y, choosing Y-6 enables Continue and clears the activated state,
			// while Y-5 disables it. The age is maxValue minus value, so Y-39 gives 39 and
			// youngerThanForty is true, while Y-40 gives 40 and it is false.
			setOnValueChangedListener { _, _, newVal: Int ->
				this@ActivityOnboarding.findViewById<Button>(R.id.bt_wow_continue)?.isEnabled = (newVal < currentYear - 5)
				this.isActivated = newVal >= currentYear - 5
				youngerThanForty = this.maxValue - this.value < PRESBYOPIA_AGE
			}
		}

		configureAnimations()
	}

	private fun configureToolbar() {
		findViewById<Toolbar>(R.id.toolbar_home)?.apply {
			setSupportActionBar(this)
			supportActionBar?.setDisplayShowTitleEnabled(false)
		}

		findViewById<TextView>(R.id.tv_toolbar_title)?.text =
			App.currentProfile.getNameOrAlias(getString(R.string.profile))

		findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setImageFromString(this,
			App.currentProfile.image)
	}

	private fun setupListeners() {
		findViewById<Button>(R.id.bt_wow_continue)?.setOnClickListener {
			if (PermissionManager.checkCameraPermission(this@ActivityOnboarding))
				requestCalibrationResult(App.currentProfile)
			else
				showOnboardingPermissionsDialog(0)
		}
	}

	/**
	 * Uses the same rule as the picker listener: because maxValue is the current year, an age
	 * above 5 is the same as newVal < currentYear - 5.
	 */
	override fun isConnected() {
		// Update Continue Button
		findViewById<NumberPicker>(R.id.np_year_of_birth)?.let { numberPicker: NumberPicker ->
			findViewById<Button>(R.id.bt_wow_continue)?.isEnabled =
				(numberPicker.maxValue - numberPicker.value > 5)
		}

		// hide status bar
		findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
	}

	/**
	 * Offline always disables Continue, whatever year is chosen.
	 */
	override fun isDisconnected() {
		findViewById<Button>(R.id.bt_wow_continue)?.isEnabled = false

		// show status bar
		findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(getString(R.string.status_offline))
	}

	private fun proceedToOnboardingEyeCheck() {
		// Falls back to 1990 only if the picker view is not found.
		val updatedBirthYear: Int = findViewById<NumberPicker>(R.id.np_year_of_birth)?.value ?: 1990
		mViewModel.updateBirthYear(updatedBirthYear)

		if (youngerThanForty) {
			App.firebaseAnalytics?.logEvent("wow_visual_acuity_started", Bundle())
			startActivity(ActivityVisualAcuity.Factory.newIntent(this, App.currentProfile, true))
		} else {
			App.firebaseAnalytics?.logEvent("wow_reading_glasses_started", Bundle())
			startActivity(ActivityReadingGlasses.Factory.newIntent(this,
				App.currentProfile,
				true))
		}
	}

	/**
	 * Reads a pending dynamic link from the launching intent and stores its center_id query
	 * parameter as an Int. If the parameter is missing, the stored value is left unchanged. If it
	 * is not numeric, toInt throws, and the exception is caught and logged.
	 */
	private fun getDynamicLinkTreatment() {
		val intent = this.intent

		Firebase.dynamicLinks
			.getDynamicLink(intent)
			.addOnSuccessListener(this) { pendingLinkData: PendingDynamicLinkData? ->
				if (pendingLinkData != null) {
					val deepLink: Uri? = pendingLinkData.link

					Log.i(TAG, "getDynamicLink on success -> $deepLink")

					// Explicit Center Code
					try {
						var centerCode: Int? = null
						deepLink?.let { deeplink: Uri ->
							centerCode = deeplink.getQueryParameter("center_id")?.toInt()
						}

						centerCode?.let {
							Log.i(TAG, "Dynamic Link centerCode obtained -> $it")
							App.sharedPreferencesManager.dynamicLinkCenterCode = it
						}
					} catch (ex: Exception) {
						ex.message?.let { Log.e("DEEP_LINK_CENTER_ID", it) }
					}
				}
			}
			.addOnFailureListener(this) { e ->
				Log.w(TAG, "getDynamicLink:onFailure", e)
			}
	}

	override fun onClickShowPermissions() {
		// Hands the registered launcher and code 0 to the base-class request helper.
		requestOnboardingPermissions(this.requestOnboardingPermissions, 0)
	}

	/**
	 * Animations start only if all three images are found. Each one loops every 2000 ms in reverse
	 * from a raised start: the chair sits 10 dp up and tilted 5 degrees, the device 7 dp up,
	 * ending 1 dp left, and the boy 5 dp up.
	 */
	private fun configureAnimations() {
		findViewById<ImageView>(R.id.iv_boy_chair)?.let { boyChair ->
			findViewById<ImageView>(R.id.iv_boy_device)?.let { boyDevice ->
				findViewById<ImageView>(R.id.iv_boy_boy)?.let { boyBoy ->

					val helpBackAndForthAnim = ObjectAnimator.ofPropertyValuesHolder(boyChair,
						PropertyValuesHolder.ofFloat(ImageView.TRANSLATION_Y,
							-tenDp,
							0f),
						PropertyValuesHolder.ofFloat(ImageView.ROTATION, 5f, 0f))
					helpBackAndForthAnim.apply {
						duration = 2000L
						repeatCount = ObjectAnimator.INFINITE
						repeatMode = ObjectAnimator.REVERSE
					}.start()

					val device1Anim = ObjectAnimator.ofPropertyValuesHolder(boyDevice,
						PropertyValuesHolder.ofFloat(ImageView.TRANSLATION_Y, -tenDp * .7f, 0f),
						PropertyValuesHolder.ofFloat(ImageView.TRANSLATION_X, 0f, -tenDp * .1f))
					device1Anim.apply {
						duration = 2000L
						repeatCount = ObjectAnimator.INFINITE
						repeatMode = ObjectAnimator.REVERSE
					}.start()


					val boyAnim = ObjectAnimator.ofPropertyValuesHolder(boyBoy,
						PropertyValuesHolder.ofFloat(ImageView.TRANSLATION_Y, -tenDp * .5f, 0f))
					boyAnim.apply {
						duration = 2000L
						repeatCount = ObjectAnimator.INFINITE
						repeatMode = ObjectAnimator.REVERSE
					}.start()
					// Registered here so onDestroy can stop all three animators.
					loopAnimators.addAll(listOf(helpBackAndForthAnim, device1Anim, boyAnim))
				}
			}
		}
	}

	override fun onDestroy() {
		// Infinite animators keep running and keep holding their target views unless cancelled, so
		// they are cancelled before super.onDestroy.
		loopAnimators.forEach { it.cancel() }
		loopAnimators.clear()
		super.onDestroy()
	}

	/**
	 * Leaving out the super call makes the back press do nothing.
	 */
	override fun onBackPressed() {
		// Back navigation is disabled on this screen
	}

	companion object {
		/**
		 * Age in years at which the reading-glasses test is chosen instead of visual acuity.
		 */
		const val PRESBYOPIA_AGE = 40

		const val TAG = "ActivityWowVisualTest"

		/**
		 * Builds a plain intent with no extras.
		 */
		fun newIntent(context: Context): Intent {
			return Intent(context, ActivityOnboarding::class.java)
		}
	}
}
