/*
 * Runs a reading-glasses check for one profile as a fixed chain of steps: start, calibration,
 * instructions, reading measurement and finish. Each step is shown by swapping a fragment into
 * R.id.frmMain, and changeStep drives it all. The view model loads the last clinical refraction
 * and earlier reading-glasses results, and its states arrive in renderScreenState. The measurement
 * fragments report back through verifyMeasurementAndProceed, which turns the reading result into a
 * near-addition power for both eyes and checks it against an age-based typical value. The finish
 * fragment is told about the upload through uploadResultsToServer and the upload states. In quick
 * binocular mode the history loads are skipped, the first resume goes straight to measurement, and
 * finishing hands over to the home screen.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.Toolbar
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.homeNavigationReplace
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Refraction
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max

class ActivityReadingGlasses : ActivityEyeCheck() {
    /**
     * Its state and failure streams are observed in initStates, which must run before the loads in
     * onCreate are requested.
     */
    private val mViewModel: ReadingGlassesFragmentViewModel by viewModel()

    /**
     * Stays false until clinical refraction data, or a failure standing in for it, has been
     * rendered. Until then STEP_START does nothing, so the start screen never shows without that
     * data.
     */
    private var initialRefractionDataReceivedSuccessfully: Boolean = false

    //User has repeated reading test once
    private var userRepeatedOnce: Boolean = false

    //User finished reading test with tired eyes
    var tiredEyes: Boolean = false
    /**
     * Filled from the profile's date of birth only when the check was done with correction;
     * otherwise it stays 0.
     */
    var age: Float = 0f
    /**
     * Age-based expected addition, clamped to 0.5..3.0 before rounding; compared against the
     * measured power with CORRECTNESS_MARGIN.
     */
    private var typicalAdd: Float = 0f

    //Data
    private lateinit var refractionToSaveLeft: Refraction
    /**
     * Set together with refractionToSaveLeft only by verifyMeasurementAndProceed, so either both
     * are initialized or neither is; uploadResultsToServer relies on this.
     */
    private lateinit var refractionToSaveRight: Refraction
    private var lastClinicalRefractionRight: Refraction? = null
    private var lastClinicalRefractionLeft: Refraction? = null
    /**
     * Wall-clock milliseconds at which the current reading measurement began; reset whenever the
     * measurement fragment is (re)shown.
     */
    private var timestampStart: Long = 0
    /**
     * Seconds the measurement took, stored in both saved refractions.
     */
    private var duration: Int = 0
    /**
     * Epoch seconds (milliseconds / 1000) shared by both eyes' refractions, so the pair carries
     * one timestamp.
     */
    private var timestampToSaveOnReadingGlasses: Long = 0

    /**
     * Bridge handed to the parent class so step changes and loader requests from it land on this
     * activity's own implementations.
     */
    private val parentActivityInterface: ActivityEyeCheck.ChildActivityInterface =
        object : ActivityEyeCheck.ChildActivityInterface {
            override fun onChangeStep(step: Int) {
                changeStep(step)
            }

            override fun onShowLoader() {
                showLoader()
            }

            override fun onHideLoader() {
                hideLoader()
            }
        }

    /**
     * Sets the check to text stimuli and picks the mode from the intent. It then either requests
     * both history loads or queues the measurement step for the first onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)

        // A restored fragment tag lets renderScreenState return to the screen that was showing;
        // without saved state the flow begins at the start fragment.
        currentFragmentTag = savedInstanceState?.getString(
                ARG_FRAGMENT_TAG,
                "fragmentEyeCheckStart"
        )
                ?: "fragmentEyeCheckStart"

        // Falls back from the intent extra to the app's current profile, then to an empty profile,
        // which the next check rejects.
        profile = intent.getParcelableExtra(ARG_PROFILE)
                ?: App.currentProfile
                ?: Profile.empty()

        eyeCheckType = 1
        stimulusType = "text"
        stimulusColor = "blueOnBlack"

        if (profile.isEmpty()) {
            Toast.makeText(
                    this, getString(R.string.profile_error),
                    Toast.LENGTH_LONG
            ).show()
            // Returning here skips the service connection, observers and UI setup, since the
            // activity is closing.
            finish()
            return
        }
        calibrationFactors = getCalibrationFactors(profile)
        quickBinocularMode = intent.getBooleanExtra(
                QUICK_BINOCULAR_MODE,
                false
        )
        setChildActivityInterface(parentActivityInterface)
        initializeEyeCheckServiceConnection()
        initStates()
        initUI()

        if (quickBinocularMode) {
            // Consumed by onResume, so the flow skips the start screen and history loading
            // entirely.
            nextStepFromOnActivityResult = STEP_EYE_MEASUREMENT
        } else {
            mViewModel.getLastClinicalRefraction(profile.code)
            mViewModel.getReadingGlassesRefractions(profile.code, "home_alone", 10)
            // Stays visible until a clinical-refraction state or a failure hides it.
            showLoader()
        }

        setRequestActivityResultListener(object :
                DrasaLixActivity.RequestActivityResultInterface {
            override fun onCalibrationResult(result: ActivityResult) {
                // onResume runs after the calibration screen returns and consumes this, moving the
                // user to the instructions.
                nextStepFromOnActivityResult = STEP_EYE_EXPLANATION
                hideLoader()
            }

            override fun onOverlayPermissionResult(result: ActivityResult) {
            }
        })
    }

    /**
     * The about item logs an analytics event and opens an explanation dialog, returning true so
     * the menu event is consumed; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_eye_check -> {
                App.firebaseAnalytics?.logEvent(
                        "myopia_helper_clicked",
                        Bundle().apply { }
                )
                StyledDialog(
                        this,
                        10,
                        getString(R.string.reading_glasses_check),
                        getText(R.string.reading_glasses_check_description),
                        getString(R.string.got_it)
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initUI() {
        hideStatus()
        setSupportActionBar(findViewById(R.id.toolbar_profile))
        findViewById<Toolbar>(R.id.toolbar_profile)?.overflowIcon?.setTint(getColor(R.color.black))
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setImageFromString(
                this, profile.image
        )
        findViewById<TextView>(R.id.tv_toolbar_title)?.setText(
                profile.getNameOrAlias(getString(R.string.profile))
        )
        // Quick mode never shows the full step sequence, so its progress indicator is hidden.
        if (quickBinocularMode)
            findViewById<LinearLayout>(R.id.ll_eye_check_steps)?.hide()
    }

    private fun initStates() {
        with(mViewModel) {
            state.observe(::getLifecycle, ::updateUI)
            failure.observe(::getLifecycle, ::handleErrors)
        }
    }

    /**
     * Only Render states change the screen; Loading and anything else are ignored.
     */
    private fun updateUI(screenState: ScreenState<RefractionScreenState>?) {
        when (screenState) {
            is ScreenState.Loading -> {
            }
            is ScreenState.Render -> renderScreenState(screenState.renderState)
            else -> {}
        }
    }

    private fun renderScreenState(screenState: RefractionScreenState) {
        when (screenState) {
            is RefractionScreenState.OnClinicalRefractionLoadedFromServer -> {
                // If no "od" entry exists, an empty refraction is stored, so the check still
                // proceeds without clinical data.
                lastClinicalRefractionRight =
                        screenState.refractionList.firstOrNull { it!!.eye == "od" }
                                ?: Refraction.empty()
                lastClinicalRefractionLeft =
                        screenState.refractionList.firstOrNull { it!!.eye == "os" }
                                ?: Refraction.empty()
                initialRefractionDataReceivedSuccessfully = true
                // A restored session goes back to its saved screen; restarting the timer keeps a
                // resumed measurement's duration from counting time spent away.
                if (currentFragmentTag != "fragmentEyeCheckStart") {
                    hideLoader()
                    if (currentFragmentTag == "fragmentReadingMeasurement")
                        timestampStart = System.currentTimeMillis()
                    navigateToFragment(currentFragmentTag)
                } else {
                    changeStep(STEP_START)
                }
            }
            is RefractionScreenState.OnReadingGlassesRefractionsLoadedFromServer -> {
                // Only the first entry of the list is used; its timestamp is in seconds, hence ×
                // 1000. max keeps the larger of the stored and the computed day count.
                screenState.refractionList.firstOrNull()?.let {
                    daysSinceLastCheck = max(
                            daysSinceLastCheck,
                            Utils.numDaysBetween(
                                    Calendar.getInstance(),
                                    it.timestamp * 1000,
                                    System.currentTimeMillis()
                            )
                    )
                    // The start fragment may already be showing before this load finishes, so its
                    // label is refreshed in place.
                    if (currentFragmentTag == "fragmentEyeCheckStart") {
                        val fragment =
                                supportFragmentManager.findFragmentByTag(currentFragmentTag)
                        if (fragment is FragmentEyeCheckStart)
                            fragment.updateLastCheckDate(daysSinceLastCheck)
                    }
                }
            }
            is RefractionScreenState.OnRefractionUploadedToServer -> {
                // Both upload outcomes clear the status bar and the loader shown at STEP_FINISHED
                // before reporting to the finish fragment, if it is the current one.
                hideStatus()
                hideLoader()
                if (currentFragmentTag == "fragmentEyeCheckFinish") {
                    val fragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
                    if (fragment is FragmentEyeCheckFinish)
                        fragment.onReadingGlassesResultsUploaded(
                                refractionToSaveLeft,
                                refractionToSaveRight
                        )
                }
            }
            is RefractionScreenState.UploadedRefractionError -> {
                hideStatus()
                hideLoader()
                if (currentFragmentTag == "fragmentEyeCheckFinish") {
                    val fragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
                    if (fragment is FragmentEyeCheckFinish)
                        fragment.onResultsUploadError()
                }
            }
            else -> {}
        }
    }

    /**
     * Every failure hides the loader, including those from later uploads; by then the flag is
     * already true, so only the toast can follow.
     */
    private fun handleErrors(failure: Failure?) {
        hideLoader()
        // A load that fails before the clinical refractions arrive starts the check without them,
        // as when none are stored.
        if (!initialRefractionDataReceivedSuccessfully)
            renderScreenState(RefractionScreenState.OnClinicalRefractionLoadedFromServer(emptyList()))
        if (failure is Failure.NullResult) {
            Toast.makeText(
                    this,
                    getString(R.string.username_null),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Uploads only when the measurement produced both eyes' refractions. Otherwise the finish
     * fragment gets the same error callback as a failed upload.
     */
    fun uploadResultsToServer() {
        val refractionsToSave = mutableListOf<Refraction>()
        if (::refractionToSaveLeft.isInitialized)
            refractionsToSave.add(refractionToSaveLeft)
        if (::refractionToSaveRight.isInitialized)
            refractionsToSave.add(refractionToSaveRight)
        if (refractionsToSave.size == 2)
            mViewModel.setReadingGlasses(profile.code, refractionsToSave)
        else {
            val fragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
            if (fragment is FragmentEyeCheckFinish)
                fragment.onResultsUploadError()
        }
    }


    /**
     * Turns one reading result into a near-addition power saved identically for both eyes.
     * Example: sphere 1.0 and text level 2 give 1.0 + 2/4 = 1.5. Results measured without
     * correction finish at once. With correction the power is checked against typicalAdd; a first
     * mismatch asks the user to repeat, and a second one is nudged toward the typical value before
     * finishing.
     */
    fun verifyMeasurementAndProceed(
        sphere: Float,
        stimulusVA: Float,
        textSizeLevel: Int
    ) {
        // Each text size level adds a quarter diopter
        val mDecreasedLensPower: Float =
                (Refraction.roundToQuarter(sphere)) + (textSizeLevel / 4f)
        // Seconds since timestampStart, which STEP_EYE_MEASUREMENT or a restored measurement
        // screen set.
        duration = Localization.secondsSince(timestampStart)
        timestampToSaveOnReadingGlasses = System.currentTimeMillis() / 1000

        // 1st time
        refractionToSaveLeft = Refraction(
                timestampToSaveOnReadingGlasses,
                "presbyopia",
                measurementType,
                "os",
                mDecreasedLensPower,
                0f,
                0,
                duration,
                correctionType,
                stimulusVA,
                0f,
                "",
                "",
                "",
        )
        refractionToSaveRight = Refraction(
                timestampToSaveOnReadingGlasses,
                "presbyopia",
                measurementType,
                "od",
                mDecreasedLensPower,
                0f,
                0,
                duration,
                correctionType,
                stimulusVA,
                0f,
                "",
                "",
                "")

        // When the user measured without correction
        if (correctionType == 0) {
            // Without correction there is no age check; the unadjusted power is kept.
            changeStep(STEP_FINISHED)
        } else {
            // When the user measured with correction
            age = profile.getAgeFromDateOfBirth().toFloat()

            // y = 0.0968x - 3.2305
            typicalAdd = 0.0968f * age - 3.2305f
            // Age 30 gives 2.904 − 3.2305 = −0.3265, clamped up to 0.5; age 70 gives 6.776 −
            // 3.2305 = 3.5455, clamped down to 3.0.
            typicalAdd = typicalAdd.coerceAtMost(3.0f).coerceAtLeast(0.5f)
            typicalAdd = Refraction.roundToQuarter(typicalAdd)

            // Within 1.0 of the typical value the measurement is accepted. Example: age 70
            // (typical 3.0) and measured 2.25 differ by 0.75, so it finishes unchanged.
            if (abs(typicalAdd - mDecreasedLensPower) <= CORRECTNESS_MARGIN) {
                changeStep(STEP_FINISHED)
            } else {
                // A mismatch means the difference exceeds 1.0, so on the repeat exactly one of the
                // two branches below applies.
                if (userRepeatedOnce) {
                    // Too strong. Example: typical 0.5 and measured 1.75 (difference 1.25) is
                    // saved as 1.5 and flags tiredEyes.
                    if (mDecreasedLensPower >= typicalAdd + 0.5f) {
                        val decreasedByQuarter = mDecreasedLensPower - 0.25f
                        refractionToSaveLeft = Refraction(
                                timestampToSaveOnReadingGlasses,
                                "presbyopia",
                                measurementType,
                                "os",
                                decreasedByQuarter,
                                0f,
                                0,
                                duration,
                                correctionType,
                                stimulusVA,
                                0f,
                                "",
                                "",
                                ""
                        )
                        refractionToSaveRight = Refraction(
                                timestampToSaveOnReadingGlasses,
                                "presbyopia",
                                measurementType,
                                "od",
                                decreasedByQuarter,
                                0f,
                                0,
                                duration,
                                correctionType,
                                stimulusVA,
                                0f,
                                "",
                                "",
                                ""
                        )
                        tiredEyes = true
                    } else if (mDecreasedLensPower <= typicalAdd - 0.5f) {
                        val increasedByHalf = mDecreasedLensPower + 0.5f
                        refractionToSaveLeft = Refraction(
                                timestampToSaveOnReadingGlasses,
                                "presbyopia",
                                measurementType,
                                "os",
                                increasedByHalf,
                                0f,
                                0,
                                duration,
                                correctionType,
                                stimulusVA,
                                0f,
                                "",
                                "",
                                ""
                        )
                        refractionToSaveRight = Refraction(
                                timestampToSaveOnReadingGlasses,
                                "presbyopia",
                                measurementType,
                                "od",
                                increasedByHalf,
                                0f,
                                0,
                                duration,
                                correctionType,
                                stimulusVA,
                                0f,
                                "",
                                "",
                                ""
                        )
                    }
                    changeStep(STEP_FINISHED)
                } else {
                    //Result does not match expectations ask to repeat?
                    StyledDialog(
                            this,
                            3,
                            {
                                // Choosing "repeat" sets this flag so the next mismatch is
                                // adjusted rather than asked again. "Start over" goes to
                                // the mode's first step; STEP_START also clears the flag.
                                userRepeatedOnce = true
                                // The measurement is repeated from the instructions step, not the
                                // start screen.
                                changeStep(STEP_EYE_EXPLANATION)
                            },
                            { changeStep(if (quickBinocularMode) STEP_EYE_EXPLANATION else STEP_START) },
                            getString(R.string.measurement_incorrect_dialog_title),
                            getText(R.string.measurement_incorrect_dialog_message),
                            getString(R.string.repeat),
                            getString(R.string.start_over)
                    )
                }
            }
        }
        // Runs on every path, including while the repeat dialog is still open.
        stopCamera()
    }

    /**
     * Every step is recorded in currentStep, even when it does nothing, as STEP_START does before
     * clinical data arrive; onResume later replays steps from this value.
     */
    fun changeStep(step: Int) {
        Utils.Log("changeStep() $step")
        when (step) {
            STEP_START -> {
                if (initialRefractionDataReceivedSuccessfully) {
                    hideLoader()
                    // Returning to the start screen resets the repeat allowance, so a new check
                    // may ask to repeat again.
                    userRepeatedOnce = false
                    navigateToFragment("fragmentEyeCheckStart")
                }
            }
            // The result comes back through onCalibrationResult, which queues the instructions
            // step.
            STEP_CALIBRATION ->
                requestCalibrationResult.launch(CalibrationActivity.newIntent(this, profile))
            STEP_EYE_EXPLANATION -> {
                navigateToFragment("fragmentEyeCheckInstructions")
            }
            STEP_EYE_MEASUREMENT -> {
                App.firebaseAnalytics?.logEvent("reading_glasses_started", Bundle().apply { })
                navigateToFragment("fragmentReadingMeasurement")
                // Timer starts as the measurement fragment is swapped in; duration is measured
                // from here.
                timestampStart = System.currentTimeMillis()
                hideLoader()
            }
            STEP_FINISHED -> {
                if (quickBinocularMode) {
                    App.firebaseAnalytics?.logEvent(
                            "wow_reading_glasses_finished",
                            Bundle().apply { })
                    // Quick mode marks onboarding done and opens the home screen with its benefits
                    // navigation; the finish fragment is never shown in this branch.
                    App.sharedPreferencesManager.onboardingCompleted = true
                    val dataIntent = Intent(
                            this,
                            ActivityHome::class.java
                    )
                    val goalExtra = Bundle()
                    goalExtra.putString("navigationExtra", "benefitsNavigation")
                    dataIntent.putExtras(goalExtra)
                    startActivity(
                            dataIntent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )
                } else {
                    // The loader stays up until an upload state or a failure hides it.
                    showLoader()
                    navigateToFragment("fragmentEyeCheckFinish")
                }
            }
        }
        currentStep = step
    }

    /**
     * Maps a tag to a fresh fragment instance. The tag is recorded even if it matches none of the
     * cases, and renderScreenState looks fragments up by it.
     */
    private fun navigateToFragment(fragmentTag: String) {
        when (fragmentTag) {
            "fragmentEyeCheckFinish" -> {
                supportFragmentManager.homeNavigationReplace(
                        FragmentEyeCheckFinish.newInstance(),
                        fragmentTag, R.id.frmMain
                )
            }
            "fragmentReadingMeasurement" -> {
                supportFragmentManager.homeNavigationReplace(
                        FragmentEyeCheckReading.newInstance(),
                        fragmentTag, R.id.frmMain
                )
            }
            "fragmentEyeCheckStart" -> {
                supportFragmentManager.homeNavigationReplace(
                        FragmentEyeCheckStart.newInstance(),
                        fragmentTag, R.id.frmMain
                )
            }
            "fragmentEyeCheckInstructions" -> {
                // The instructions fragment is created with "both", as the check covers both eyes
                // together.
                supportFragmentManager.homeNavigationReplace(
                        FragmentEyeCheckInstructions.newInstance("both"),
                        fragmentTag, R.id.frmMain
                )
            }
        }
        currentFragmentTag = fragmentTag
    }

    /**
     * Each resume replays a step. It is the step requested by an activity result if one is
     * pending, taken once, else the eye step under way, otherwise the mode's first step.
     */
    override fun onResume() {
        super.onResume()
        // -1 means no step was requested by an activity result
        if (nextStepFromOnActivityResult != -1) {
            changeStep(nextStepFromOnActivityResult)
            nextStepFromOnActivityResult = -1
        } else if (currentStep in STEP_EYE_EXPLANATION..STEP_EYE_MEASUREMENT)
            changeStep(currentStep)
        else
            if (quickBinocularMode)
                changeStep(STEP_EYE_EXPLANATION)
            else
                changeStep(STEP_START)
    }

    override fun showLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
    }

    override fun hideLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
    }

    /**
     * Shows the message in the status bar and runs onDismissDelegate from the bar's delegate
     * callback.
     */
    fun showStatus(message: String, onDismissDelegate: Runnable) {
        findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(message)
        findViewById<StatusBar>(R.id.sb_status_bar)?.setUserInterfaceDelegate {
            onDismissDelegate.run()
        }
    }

    fun hideStatus() {
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
    }

    /**
     * Extra keys, the step ids and the factory for launching this activity.
     */
    companion object Factory {
        const val ARG_TAG = "readingGlassesActivity"
        const val ARG_FRAGMENT_TAG = "argPage"
        const val ARG_PROFILE = "argProfile"
        const val QUICK_BINOCULAR_MODE = "argRegistrationPresbyopia"
        /**
         * Largest difference in diopters between the measured and typical addition that is
         * accepted without asking to repeat.
         */
        const val CORRECTNESS_MARGIN = 1f

        /**
         * The step values are ordered. onResume depends on
         * STEP_EYE_EXPLANATION..STEP_EYE_MEASUREMENT covering exactly those two steps.
         */
        const val STEP_START = 0
        const val STEP_CALIBRATION = 1
        const val STEP_EYE_EXPLANATION = 2
        const val STEP_EYE_MEASUREMENT = 3
        const val STEP_FINISHED = 4

        /**
         * A null profile is allowed; onCreate then falls back to the app's current profile, or
         * closes if that is empty too.
         */
        fun newIntent(context: Context, profile: Profile?, quickBinocularMode: Boolean = false): Intent = Intent(context, ActivityReadingGlasses::class.java).apply {
            Bundle().run {
                putParcelable(ARG_PROFILE, profile)
                putBoolean(QUICK_BINOCULAR_MODE, quickBinocularMode)
                putExtras(this)
            }
        }
    }
}
