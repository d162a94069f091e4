/*
 * Runs a home visual-acuity check as a series of numbered steps, swapping fragments in one
 * container and keeping one Refraction per eye. onCreate resolves the profile and registers the
 * view-model observers. It then either requests clinical and earlier home-alone results or, in
 * quick binocular mode, queues the binocular measurement step for onResume to apply. changeStep
 * dispatches every step through navigateToFragment, which records currentEye and
 * currentFragmentTag; verifyMeasurementAndProceed stores each result and moves on.
 * uploadResultsToServer sends both eyes through the view model, and the upload state it posts back
 * is handed to the finish fragment.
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
import androidx.lifecycle.Observer
import java.util.Calendar
import kotlin.math.max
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

/**
 * Navigation state such as currentEye, currentStep, currentFragmentTag,
 * nextStepFromOnActivityResult and quickBinocularMode lives in ActivityEyeCheck and is read and
 * written here, so the step methods must keep it consistent.
 */
class ActivityVisualAcuity : ActivityEyeCheck() {

    /**
     * Gates STEP_START. It is set only once clinical refractions are rendered, which also happens
     * with an empty list when handleErrors runs before any data arrives.
     */
    private var initialDataReceivedSuccessfully = false
    /**
     * Filled from the clinical load, falling back to Refraction.empty() when no record for that
     * eye exists.
     */
    private var lastClinicalVisualAcuityLeft: Refraction? = null
    private var lastClinicalVisualAcuityRight: Refraction? = null
    /**
     * Wall-clock milliseconds taken when a measurement step is entered. Re-entering the step, as
     * onResume does, restarts the count.
     */
    private var timestampStartBoth = 0L
    private var timestampStartLeft = 0L
    private var timestampStartRight = 0L
    /**
     * Epoch seconds. The od branch does not set it, so after the per-eye path the right record
     * reuses the value set when the left eye was saved, and both records carry one timestamp.
     */
    private var timestampToSaveOnVA: Long = 0
    private val mViewModel: VisualAcuityFragmentViewModel by viewModel()
    /**
     * Set only by verifyMeasurementAndProceed. uploadResultsToServer checks isInitialized before
     * reading either record.
     */
    private lateinit var visualAcuityToSaveLeft: Refraction
    private lateinit var visualAcuityToSaveRight: Refraction

    companion object Factory {
        const val ARG_FRAGMENT_TAG = "argPage"
        const val ARG_PROFILE = "argProfile"
        const val ARG_TAG = "visualAcuityActivity"
        const val QUICK_BINOCULAR_MODE = "argRegistrationVisualAc"
        
        // Steps of the check
        const val STEP_START = 0
        /**
         * The numbering order matters: onResume treats the range
         * STEP_LEFT_EYE_EXPLANATION..STEP_BOTH_EYES_MEASUREMENT (2 to 7) as steps to re-enter, so
         * a new step must keep that order.
         */
        const val STEP_CALIBRATION = 1
        const val STEP_LEFT_EYE_EXPLANATION = 2
        const val STEP_LEFT_EYE_MEASUREMENT = 3
        const val STEP_RIGHT_EYE_EXPLANATION = 4
        const val STEP_RIGHT_EYE_MEASUREMENT = 5
        const val STEP_BOTH_EYES_EXPLANATION = 6
        const val STEP_BOTH_EYES_MEASUREMENT = 7
        const val STEP_FINISHED = 8
        
        /**
         * Packs the profile, which may be null (onCreate then falls back to App.currentProfile),
         * and the quick flag, which defaults to false.
         */
        fun newIntent(context: Context, profile: Profile?, quickBinocularMode: Boolean = false): Intent {
            val intent = Intent(context, ActivityVisualAcuity::class.java)
            val bundle = Bundle().apply {
                putParcelable(ARG_PROFILE, profile)
                putBoolean(QUICK_BINOCULAR_MODE, quickBinocularMode)
            }
            intent.putExtras(bundle)
            return intent
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)

        // Restores the visible fragment's tag after recreation. Without a saved state it starts at
        // the start fragment.
        currentFragmentTag = savedInstanceState?.getString(ARG_FRAGMENT_TAG)
                ?: "fragmentEyeCheckStart"

        // Profile comes from the intent extra, else the app's current profile, else an empty
        // profile, which the check below rejects.
        profile = intent.getParcelableExtra(ARG_PROFILE)
                ?: App.currentProfile
                        ?: Profile.empty()

        profile = intent.getParcelableExtra(ARG_PROFILE)
                ?: App.currentProfile
                        ?: Profile.empty()

        eyeCheckType = 2
        stimulusType = "landoltC"
        stimulusColor = "blackOnWhite"

        // The return stops setup before calibration factors, the service connection or any loads
        // run for a missing profile.
        if (profile.isEmpty()) {
            Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        
        // Read from the profile before any measurement step runs.
        calibrationFactors = getCalibrationFactors(profile)
        
        quickBinocularMode = intent.getBooleanExtra(QUICK_BINOCULAR_MODE, false)
        
        // parentActivityInterface is a property initializer, so it already exists at construction
        // even though it is declared further down.
        setChildActivityInterface(parentActivityInterface)
        
        initializeEyeCheckServiceConnection()
        
        // Observers are registered before the loads below so that their results reach updateUI and
        // handleErrors.
        initStates()
        initUI()
        // Quick mode skips both loads and the start screen. The queued step is applied by
        // onResume, not here.
        if (quickBinocularMode) {
            nextStepFromOnActivityResult = STEP_BOTH_EYES_MEASUREMENT
        } else {
            mViewModel.getLastClinicalRefraction(profile.code)
            mViewModel.getVisualAcuityRefractions(profile.code, "home_alone", 10)
            // The loader stays up until the clinical result renders, because STEP_START hides it,
            // or until handleErrors hides it.
            showLoader()
        }
        setRequestActivityResultListener(object : DrasaLixActivity.RequestActivityResultInterface {
            // The result content is ignored. Returning from calibration always queues the left-eye
            // instructions, which onResume applies.
            override fun onCalibrationResult(result: ActivityResult) {
                nextStepFromOnActivityResult = STEP_LEFT_EYE_EXPLANATION
                hideLoader()
            }
            
            override fun onOverlayPermissionResult(result: androidx.activity.result.ActivityResult) {

            }

        })
    }
    
    /**
     * Menu actions are consumed (true) here. Unmatched items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_eye_check -> {
                App.firebaseAnalytics?.logEvent("myopia_helper_clicked", Bundle())
                StyledDialog(
                    this,
                    10,
                    getString(R.string.visual_acuity_check),
                    String.format(
                        "%s\n\n%s",
                        getString(R.string.visual_acuity_check_description),
                        getString(R.string.fract_credit)
                    ),
                    getString(R.string.got_it)
                )
                true
            }
            R.id.action_research_mode_features -> {
                // The colour toggle only acts while the measurement fragment is the current one;
                // on other screens the item is consumed with no effect.
                when (currentFragmentTag) {
                    "fragmentVAMeasurement" -> {
                        val fragment = supportFragmentManager.findFragmentByTag(
                                currentFragmentTag)
                        if (fragment != null) {
                            if (fragment is FragmentEyeCheckVA) {
                                fragment.toggleStimulusColor()
                            }
                        }
                    }
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
    
    /**
     * Everything uses nullable lookups, so a layout without a view is skipped instead of throwing.
     */
    private fun initUI() {
        hideStatus()
        setSupportActionBar(findViewById(R.id.toolbar_profile))
        findViewById<Toolbar>(R.id.toolbar_profile)?.overflowIcon?.setTint(
            
            getColor(R.color.black)
        )

        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setImageFromString(this, profile.image)
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = profile.getNameOrAlias(
                getString(R.string.profile))
    }
    
    private fun initStates() {

        mViewModel.getState().observe(this, Observer { state ->
            updateUI(state)
        })
        
        mViewModel.failure.observe(this, Observer { failure -> handleErrors(failure) })
    }

    /**
     * Loading is ignored. Only Render states change the screen.
     */
    private fun updateUI(screenStateWrapper: ScreenState<VisualAcuityScreenState>) {
        when(screenStateWrapper) {
            is ScreenState.Loading -> {
                // No view state is shown while loading
            }
            is ScreenState.Render -> renderScreenState(screenStateWrapper.renderState)
        }
    }
    
    private fun renderScreenState(screenState: VisualAcuityScreenState) {
        when(screenState) {
            is VisualAcuityScreenState.OnClinicalRefractionLoadedFromServer -> {
            
                // The check treats "od" as the right eye and "os" as the left. The first match per
                // eye is kept.
                val refractionList = screenState.refractionList

                lastClinicalVisualAcuityRight = refractionList.find{ it!!.eye == "od" } ?: Refraction.empty()
                
                lastClinicalVisualAcuityLeft = refractionList.find{ it!!.eye == "os" } ?: Refraction.empty()
                
                initialDataReceivedSuccessfully = true
                
                // This is the normal way the start screen first appears; the
                // initialDataReceivedSuccessfully flag set just above lets it through.
                changeStep(STEP_START)
                
            }
            is VisualAcuityScreenState.OnHomeAloneAcuityLoadedFromServer -> {
                
                val visualAcuities = screenState.visualAcuityList
                // The first element of the list is the one used for the last-check date.
                val lastVaAsRefraction = visualAcuities.firstOrNull()

                if (lastVaAsRefraction != null) {
                    // The timestamp is stored in seconds, so it is scaled to milliseconds; for
                    // example 1000 s becomes 1,000,000 ms. max keeps the larger of the stored day
                    // count and the new one.
                    daysSinceLastCheck = max(daysSinceLastCheck,
                            Utils.numDaysBetween(
                                    Calendar.getInstance(),
                                    (lastVaAsRefraction.timestamp * 1000),
                                    System.currentTimeMillis()))
                    // Only a visible start fragment is updated. Otherwise the value just stays in
                    // daysSinceLastCheck.
                    if (currentFragmentTag == "fragmentEyeCheckStart") {
                        supportFragmentManager.findFragmentByTag(currentFragmentTag).let { fragment ->
                            if (fragment is FragmentEyeCheckStart) {
                                fragment.updateLastCheckDate(daysSinceLastCheck)
                            }
                        }
                    }
                }
            }
            is VisualAcuityScreenState.OnResultsUploadSuccess -> {
                // Both records are read here. The upload is only requested when both lateinit
                // fields are set, so they are initialized by this point.
                hideStatus()
                hideLoader()
                if (currentFragmentTag == "fragmentEyeCheckFinish") {
                    supportFragmentManager.findFragmentByTag(currentFragmentTag)?.let { fragment ->
                        if (fragment is FragmentEyeCheckFinish) {
                            fragment.onVisualAcuityResultsUploaded(
                                visualAcuityToSaveLeft,
                                visualAcuityToSaveRight
                            )
                        }
                    }
                }
            }
            is VisualAcuityScreenState.OnResultsUploadError -> {
                // Clears the loader that STEP_FINISHED showed, then tells the finish screen if it
                // is the current one.
                hideStatus()
                hideLoader()
                if (currentFragmentTag == "fragmentEyeCheckFinish") {
                    supportFragmentManager.findFragmentByTag(currentFragmentTag)?.let { fragment ->
                        if (fragment is FragmentEyeCheckFinish) {
                            fragment.onResultsUploadError()
                        }
                    }
                }
            }
            else -> {}
        }
    }
    
    private fun handleErrors(failure: Failure?) {
        hideLoader()
        // A load that fails before the clinical refractions arrive starts the check without them,
        // as when none are stored.
        if (!initialDataReceivedSuccessfully)
            renderScreenState(VisualAcuityScreenState.OnClinicalRefractionLoadedFromServer(emptyList()))
        // Only NullResult gets a message. Every failure still hides the loader and unblocks the
        // start screen.
        if (failure is Failure.NullResult) {
            Toast.makeText(this, getString(R.string.username_null), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * In binocular mode one measurement fills both fields, so it also yields two records.
     */
    fun uploadResultsToServer() {

        val refractionElements = mutableListOf<Refraction>()

        if (::visualAcuityToSaveLeft.isInitialized) {
            refractionElements.add(visualAcuityToSaveLeft)
        }
        
        if (::visualAcuityToSaveRight.isInitialized) {
            refractionElements.add(visualAcuityToSaveRight)
        }
        
        // Results are only uploaded when both eyes were measured
        if (refractionElements.size == 2) {
            mViewModel.setVisualAcuities(profile.code, refractionElements)
        } else {
            // With one or no eye recorded, the error is reported straight to the finish fragment,
            // if it is current, and nothing is sent.
            supportFragmentManager.findFragmentByTag(currentFragmentTag)?.let { fragment ->
                if (fragment is FragmentEyeCheckFinish) {
                    fragment.onResultsUploadError()
                }
            }
        }
    }
    
    /**
     * Stores the measurement for currentEye, then advances the step. Quick mode forces the
     * binocular branch whatever eye was set.
     */
    fun verifyMeasurementAndProceed(visualAcuity: Float, distance: Float) {
        
        Utils.Log("Which eye: $currentEye VA: $visualAcuity distance: $distance")
        if (quickBinocularMode) {
            currentEye = "both"
        }
        when (currentEye) {
            "both" -> {
                timestampToSaveOnVA = System.currentTimeMillis() / 1000
                visualAcuityToSaveLeft = Refraction(
                        timestampToSaveOnVA,
                        "visual_accuity",
                        "home_alone",
                        "os",
                        0F,
                        0F,
                        0,
                        Localization.secondsSince(timestampStartBoth),
                        1,
                        visualAcuity,
                        distance,
                        stimulusType,
                        stimulusColor,
                        "",
                )
                visualAcuityToSaveRight = Refraction(
                        timestampToSaveOnVA,
                        "visual_accuity",
                        "home_alone",
                        "od",
                        0F,
                        0F,
                        0,
                        Localization.secondsSince(timestampStartBoth),
                        1,
                        visualAcuity,
                        distance,
                        stimulusType,
                        stimulusColor,
                        "",
                )
                changeStep(STEP_FINISHED)
            }
            "os" -> {
                // The timestamp is taken here only. The od branch below reuses it.
                timestampToSaveOnVA = System.currentTimeMillis() / 1000
                visualAcuityToSaveLeft = Refraction(
                        timestampToSaveOnVA,
                        "visual_accuity",
                        measurementType,
                        "os",
                        0f,
                        0f,
                        0,
                        Localization.secondsSince(timestampStartLeft),
                        correctionType,
                        visualAcuity,
                        distance,
                        stimulusType,
                        stimulusColor,
                        "",
                )
                // Left is always followed by the right-eye instructions, so the per-eye path
                // measures left then right.
                changeStep(STEP_RIGHT_EYE_EXPLANATION)
            }
            "od" -> {
                visualAcuityToSaveRight = Refraction(
                        timestampToSaveOnVA,
                        "visual_accuity",
                        measurementType,
                        "od",
                        0f,
                        0f,
                        0,
                        Localization.secondsSince(timestampStartRight),
                        correctionType,
                        visualAcuity,
                        distance,
                        stimulusType,
                        stimulusColor,
                        "",
                )
                changeStep(STEP_FINISHED)
            }
        }
        
        // Runs after every branch, including an unmatched eye value, in which case nothing is
        // saved and the step does not change.
        stopCamera()
    }
    
    /**
     * Every step ends by recording currentStep, even STEP_START when it is still waiting for data,
     * which is what onResume later reads.
     */
    fun changeStep(step: Int) {
        Utils.Log(String.format("changeStep() %s", step.toString()))
        when (step) {
            STEP_START -> {
                // Without the clinical data the start screen is held back, and the loader from
                // onCreate stays up.
                if (initialDataReceivedSuccessfully) {
                    hideLoader()
                    navigateToFragment("fragmentEyeCheckStart")
                }
            }
            STEP_CALIBRATION -> {
                // The launch's outcome arrives in onCalibrationResult.
                requestCalibrationResult.launch(
                        CalibrationActivity.newIntent(this, profile))
            }
            STEP_LEFT_EYE_EXPLANATION -> {
                navigateToFragment("fragmentEyeCheckInstructions", "os")
            }
            STEP_LEFT_EYE_MEASUREMENT -> {
                App.firebaseAnalytics?.logEvent("visual_acuity_started", Bundle())
                navigateToFragment("fragmentVAMeasurement", "os")
                // The clock starts after the fragment swap and restarts each time this step is
                // entered.
                timestampStartLeft = System.currentTimeMillis()
            }
            STEP_RIGHT_EYE_EXPLANATION -> {
                navigateToFragment("fragmentEyeCheckInstructions", "od")
            }
            STEP_RIGHT_EYE_MEASUREMENT -> {
                navigateToFragment("fragmentVAMeasurement", "od")
                timestampStartRight = System.currentTimeMillis()
            }
            STEP_BOTH_EYES_EXPLANATION -> {
                navigateToFragment("fragmentEyeCheckInstructions", "both")
            }
            STEP_BOTH_EYES_MEASUREMENT -> {
                navigateToFragment("fragmentVAMeasurement", "both")
                timestampStartBoth = System.currentTimeMillis()
                hideLoader()
            }
            STEP_FINISHED -> {
                // Quick mode ends the check without a finish screen or an upload: it marks
                // onboarding done and opens the home screen with the benefits navigation extra,
                // clearing the activities above it.
                if (quickBinocularMode) {
                    App.firebaseAnalytics?.logEvent("wow_visual_acuity_finished", Bundle())
                    App.sharedPreferencesManager.onboardingCompleted = true
                    val intent = Intent(this, ActivityHome::class.java)
                            .putExtras(
                                    Bundle().apply { 
                                        putString(
                                                "navigationExtra", 
                                                "benefitsNavigation") 
                                    }
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or 
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } else {
                    // The loader shown here is hidden by the upload success or error render.
                    showLoader()
                    navigateToFragment("fragmentEyeCheckFinish")
                }
            }
        }
        currentStep = step
    }

    /**
     * Lets ActivityEyeCheck and its fragments route step and loader requests back into this
     * activity.
     */
    private val parentActivityInterface = object : ActivityEyeCheck.ChildActivityInterface {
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
     * An empty eye leaves currentEye unchanged, so for example the finish screen keeps the last
     * measured eye. An unknown tag swaps nothing but is still recorded as current.
     */
    private fun navigateToFragment(fragmentTag: String, whichEye: String = "") {
        if (whichEye != "") {
            currentEye = whichEye
        }
        Utils.Log("navigateToFragment() $fragmentTag whichEye $whichEye")
        when (fragmentTag) {
            "fragmentEyeCheckStart" -> {
                supportFragmentManager.homeNavigationReplace(
                        FragmentEyeCheckStart.newInstance(),
                        fragmentTag,
                        R.id.frmMain)
            }
            "fragmentEyeCheckInstructions" -> {
                // Quick mode always shows the binocular instructions, whatever eye was passed.
                if (quickBinocularMode) {
                    supportFragmentManager.homeNavigationReplace(
                            FragmentEyeCheckInstructions.newInstance("both"),
                            fragmentTag,
                            R.id.frmMain)
                } else {
                    supportFragmentManager.homeNavigationReplace(
                            FragmentEyeCheckInstructions.newInstance(whichEye),
                            fragmentTag,
                            R.id.frmMain)
                }
            }
            "fragmentVAMeasurement" -> {
                supportFragmentManager.homeNavigationReplace(
                        FragmentEyeCheckVA.newInstance(),
                        fragmentTag,
                        R.id.frmMain)
            }
            "fragmentEyeCheckFinish" -> {
                supportFragmentManager.homeNavigationReplace(
                        FragmentEyeCheckFinish.newInstance(),
                        fragmentTag,
                        R.id.frmMain)
            }
        }
        currentFragmentTag = fragmentTag
    }
    
    /**
     * An empty or "os" eye falls to the left-eye instructions. Only "od" and "both" restart
     * elsewhere.
     */
    fun startMeasurementOver() {
        when (currentEye) {
            "od" -> changeStep(STEP_RIGHT_EYE_EXPLANATION)
            "both" -> changeStep(STEP_BOTH_EYES_EXPLANATION)
            else -> changeStep(STEP_LEFT_EYE_EXPLANATION)
        }
    }
    
    override fun onResume() {
        super.onResume()
        // The step chosen by onCreate or by the calibration callback is taken once. Later resumes
        // stay at the eye step under way, else go to the default start step.
        if (nextStepFromOnActivityResult != -1) {
            changeStep(nextStepFromOnActivityResult)
            nextStepFromOnActivityResult = -1
        } else if (currentStep in STEP_LEFT_EYE_EXPLANATION..STEP_BOTH_EYES_MEASUREMENT) {
            changeStep(currentStep)
        } else {
            // With nothing queued and no eye step under way, quick mode starts at the binocular
            // instructions and normal mode at the start screen, which waits for data.
            if (quickBinocularMode) {
                changeStep(STEP_BOTH_EYES_EXPLANATION)
            } else {
                changeStep(STEP_START)
            }
        }
    }
    
    /**
     * Used by the base class and the child interface. A missing loader view is skipped.
     */
    override fun showLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
    }
    
    override fun hideLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
    }
    
    /**
     * The delegate runs when the status bar reports a dismissal.
     */
    fun showStatus(message: String, onDismissDelegate: Runnable) {
        findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(message)
        findViewById<StatusBar>(R.id.sb_status_bar)?.setUserInterfaceDelegate {
            onDismissDelegate.run()
        }
    }
    
    private fun hideStatus() {
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
    }
}
