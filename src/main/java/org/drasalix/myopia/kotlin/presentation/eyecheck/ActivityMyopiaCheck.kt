/*
 * Runs a two-eye myopia self-check. It loads a profile, asks a view model for the last clinical
 * refractions and recent home refractions, then swaps fragments through the steps: start,
 * calibration, left-eye instructions and measurement, right-eye instructions and measurement, and
 * finish. Fragments report each measured value to verifyMeasurementAndProceed, which compares it
 * with a reference refraction chosen by updateCorrectionType and then either stores it or offers a
 * repeat. Both stored refractions share one timestamp and are sent together by
 * uploadResultsToServer, and the view model's upload outcome is forwarded to the finish fragment.
 * updateCorrectionType must run after the clinical refractions arrive and before any verification,
 * because it reads the former and sets the references the latter reads.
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
import java.util.Calendar
import kotlin.math.max
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.homeNavigationReplace
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Refraction
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity

class ActivityMyopiaCheck : ActivityEyeCheck() {
    /**
     * Resolved through Koin on first access, which happens in initStates during onCreate; the two
     * loads and the upload all go through this one instance.
     */
    private val mViewModel: MyopiaControlFragmentViewModel by lazy {
        getViewModel<MyopiaControlFragmentViewModel>()
    }

    /**
     * Routes the base class's step and loader callbacks back into this activity; it is registered
     * in onCreate before any step is taken.
     */
    private val parentActivityInterface = object : ChildActivityInterface {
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

    //calibration & sturm measurement
    private lateinit var lastClinicalRefractionLeft: Refraction
    /**
     * Set only when OnClinicalRefractionLoadedFromServer is rendered, whether from a real result
     * or from the empty fallback in handleErrors; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lastClinicalRefractionRight: Refraction
    /**
     * Assigned only in updateCorrectionType; verifyMeasurementAndProceed and
     * getReferenceClinicalRefraction read them without an isInitialized check, so that method must
     * have run first.
     */
    private lateinit var referenceClinicalRefractionLeft: Refraction
    private lateinit var referenceClinicalRefractionRight: Refraction
    /**
     * Gates STEP_START: until this is true, changeStep(STEP_START) only records the step, and the
     * fullscreen loader stays visible.
     */
    private var initialRefractionDataReceivedSuccessfully: Boolean = false

    /**
     * Epoch milliseconds, taken when each eye's measurement step begins; the durations below are
     * derived from them with Localization.secondsSince.
     */
    private var timestampStartLeft = 0L
    private var timestampStartRight = 0L
    private var durationRight = 0  //duration in seconds
    private var durationLeft = 0   //duration in seconds
    /**
     * Unix seconds taken once, when the left eye is saved, and reused for the right eye so both
     * records carry the same timestamp; it stays 0 if the right eye is saved before any left save
     * in this instance.
     */
    private var timestampToSaveOnRefraction = 0L

    //refraction to save
    private lateinit var refractionToSaveLeft: Refraction
    /**
     * Assigned only after a measurement passes verification; uploadResultsToServer checks
     * isInitialized on both before sending.
     */
    private lateinit var refractionToSaveRight: Refraction
    private var distanceRight = 0f
    private var distanceLeft = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_default)

        //load bundle from saved instance state
        currentFragmentTag = savedInstanceState?.getString(ARG_FRAGMENT_TAG) ?: "fragmentEyeCheckStart"

        //load our local variables
        this.profile = intent.getParcelableExtra<Profile>(ARG_PROFILE) ?: App.currentProfile ?: Profile.empty()
        this.eyeCheckType = 0

        // finish() only schedules the close, so return to skip the setup below.
        if (profile.isEmpty()) {
            Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        this.calibrationFactors = getCalibrationFactors(this.profile)
        setChildActivityInterface(parentActivityInterface)

        initializeEyeCheckServiceConnection()

        //initialize view model
        initStates()

        //initialize UI
        initUI()

        //load data from server
        mViewModel.getLastClinicalRefraction(profile.code)
        mViewModel.getMyopiaRefractions(profile.code, "home_alone", 10)

        // Stays visible until STEP_START runs with data loaded, or until handleErrors hides it.
        showLoader()

        // Whatever the calibration result contains, its callback sets
        // nextStepFromOnActivityResult, which the following onResume consumes, so the check
        // continues with the left-eye instructions.
        setRequestActivityResultListener(object  : DrasaLixActivity.RequestActivityResultInterface {
            override fun onCalibrationResult(result: ActivityResult) {
                // return from Calibration Activity
                nextStepFromOnActivityResult = STEP_LEFT_EYE_EXPLANATION
                hideLoader()
            }

            override fun onOverlayPermissionResult(result: ActivityResult) {
                //STUB
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_about_eye_check -> {
                //track the event
                App.firebaseAnalytics?.logEvent("myopia_helper_clicked", Bundle())

                // The numeric argument is passed through as given; returning true marks the about
                // item as handled.
                StyledDialog(
                    this@ActivityMyopiaCheck,
                    10,
                    getString(R.string.myopia_check),
                    getText(R.string.myopia_check_description),
                    getString(R.string.got_it))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun initUI() {

        //hide status bar
        hideStatus()

        //initialize toolbar as action bar
        setSupportActionBar(findViewById(R.id.toolbar_profile))
        // Tints the toolbar's overflow icon black.
        findViewById<Toolbar>(R.id.toolbar_profile)?.run {
            overflowIcon?.setTint(getColor(R.color.black))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        //initialize toolbar inside
        findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setImageFromString(this, profile.image)
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = profile.getNameOrAlias(getString(R.string.profile))
    }

    private fun initStates() {
        // Both observers follow the activity lifecycle: screen states go to updateUI and failures
        // to handleErrors.
        mViewModel.state.observe(this, ::updateUI)
        mViewModel.failure.observe(this, ::handleErrors)
    }

    /**
     * Only Render states reach renderScreenState; Loading, null and any other state are ignored.
     */
    private fun updateUI(screenState: ScreenState<RefractionScreenState>?) {
        when(screenState) {
            is ScreenState.Loading -> {
                //ignore for heavy ops!
            }
            is ScreenState.Render -> {
                renderScreenState(screenState.renderState)
            }
            else -> { }
        }
    }

    private fun renderScreenState(screenState: RefractionScreenState) {
        when (screenState) {
            // previous clinical refractions
            is RefractionScreenState.OnClinicalRefractionLoadedFromServer -> {
                // The first entry whose eye is "od" becomes the right-eye value and the first "os"
                // entry the left; if an eye has no entry, Refraction.empty() is used, so an empty
                // list leaves both empty.
                lastClinicalRefractionRight = screenState.refractionList.firstOrNull { it!!.eye == "od" } ?: Refraction.empty()
                lastClinicalRefractionLeft = screenState.refractionList.firstOrNull { it!!.eye == "os" } ?: Refraction.empty()
                Utils.Log("Loaded last clinical refractions. Left: $lastClinicalRefractionLeft right: $lastClinicalRefractionRight")

                // The flag is set before changeStep so that STEP_START passes its gate.
                initialRefractionDataReceivedSuccessfully = true
                changeStep(STEP_START)
            }

            is RefractionScreenState.OnHomeAloneRefractionsLoadedFromServer -> {
                // Only the first entry in the list is used, and nothing happens when the list is
                // empty.
                val lastRefraction = screenState.refractionList.firstOrNull()
                if (lastRefraction != null) {
                    // Server timestamps are in seconds and are multiplied by 1000 to get
                    // milliseconds; for example 1_000_000 becomes 1_000_000_000. The max keeps the
                    // larger of the stored and the new day count.
                    this.daysSinceLastCheck = max(this.daysSinceLastCheck,  Utils.numDaysBetween(
                        Calendar.getInstance(), lastRefraction.timestamp * 1000,
                        System.currentTimeMillis()))

                    //if we're in the correct fragment, update its view
                    if (currentFragmentTag == "fragmentEyeCheckStart") {
                        // The start fragment is updated only if it is the fragment currently
                        // shown.
                        supportFragmentManager.findFragmentByTag(currentFragmentTag).let {
                            if (it is FragmentEyeCheckStart) {
                                it.updateLastCheckDate(daysSinceLastCheck)
                            }
                        }
                    }
                }
            }

            is RefractionScreenState.OnRefractionUploadedToServer -> {
                // On success, both stored refractions are passed to the finish fragment; if
                // another fragment is showing, only the status bar and the loader are hidden.
                hideStatus()
                hideLoader()
                if (currentFragmentTag == "fragmentEyeCheckFinish") {
                    supportFragmentManager.findFragmentByTag(currentFragmentTag).let {
                        if (it is FragmentEyeCheckFinish) {
                            it.onMyopiaCheckResultsUploaded(refractionToSaveLeft, refractionToSaveRight)
                        }
                    }
                }
            }

            is RefractionScreenState.UploadedRefractionError -> {
                // Mirrors the success branch, but tells the finish fragment that the upload
                // failed.
                hideStatus()
                hideLoader()
                if (currentFragmentTag == "fragmentEyeCheckFinish") {
                    supportFragmentManager.findFragmentByTag(currentFragmentTag).let {
                        if (it is FragmentEyeCheckFinish) {
                            it.onResultsUploadError()
                        }
                    }
                }
            }

            else -> { }
        }
    }

    private fun handleErrors(failure: Failure?) {
        // Any failure is handled here, whichever load it comes from.
        hideLoader()
        // A load that fails before the clinical refractions arrive starts the check without them,
        // as when none are stored.
        if (!initialRefractionDataReceivedSuccessfully)
            renderScreenState(RefractionScreenState.OnClinicalRefractionLoadedFromServer(emptyList()))
        when (failure) {
            is Failure.NullResult -> {
                Toast.makeText(this@ActivityMyopiaCheck,
                    getString(R.string.username_null),
                    Toast.LENGTH_SHORT).show()
            }

            else -> { }
        }
    }

    /**
     * Activity Calls
     */
    fun uploadResultsToServer() {
        // The upload runs only when both eyes have a stored refraction; with none or one stored,
        // the current fragment is told of an error, but only if it is FragmentEyeCheckFinish.
        val refractionsToSave = ArrayList<Refraction>()
        if (this::refractionToSaveLeft.isInitialized) {
            refractionsToSave.add(refractionToSaveLeft)
        }
        if (this::refractionToSaveRight.isInitialized) {
            refractionsToSave.add(refractionToSaveRight)
        }

        if (refractionsToSave.size == 2) {
            mViewModel.setMyopiaRefractions(profile.code, refractionsToSave)
        } else {
            supportFragmentManager.findFragmentByTag(currentFragmentTag).let {
                if (it is FragmentEyeCheckFinish) {
                    it.onResultsUploadError()
                }
            }
        }
    }

    /**
     * verifySturm picks the reference value to compare against: NEAR uses sphCyl, MIDDLE uses
     * sphHalfCyl and FAR uses sph. For a reference of -2.0, a measurement of -4.5 passes (|-2.0 -
     * (-4.5)| = 2.5 ≤ 3.0), while -5.5 fails (3.5). An unknown verifySturm leaves verification
     * true.
     */
    fun verifyMeasurementAndProceed(whichEye: String, argSphere: Float, distance: Float, verifySturm: Int) {
        var verification = true
        var isValueEmpty = false
        if (whichEye == "os") {
            //check if reference refraction available
            if (!referenceClinicalRefractionLeft.isEmpty()) {
                when (verifySturm) {
                    VERIFY_STURM_NEAR ->
                        verification = Math.abs(referenceClinicalRefractionLeft.sphCyl - argSphere) <= CORRECTNESS_MARGIN
                    VERIFY_STURM_MIDDLE ->
                        verification = Math.abs(referenceClinicalRefractionLeft.sphHalfCyl - argSphere) <= CORRECTNESS_MARGIN
                    VERIFY_STURM_FAR ->
                        verification = Math.abs(referenceClinicalRefractionLeft.sph - argSphere) <= CORRECTNESS_MARGIN
                }
            } else {
                // Without a reference value for this eye, no comparison is made and the
                // measurement is accepted.
                isValueEmpty = true
            }
        } else if (whichEye == "od") {
            //check if reference refraction available
            if (!referenceClinicalRefractionRight.isEmpty()) {
                when (verifySturm) {
                    VERIFY_STURM_NEAR ->
                        verification = Math.abs(referenceClinicalRefractionRight.sphCyl - argSphere) <= CORRECTNESS_MARGIN
                    VERIFY_STURM_MIDDLE ->
                        verification = Math.abs(referenceClinicalRefractionRight.sphHalfCyl - argSphere) <= CORRECTNESS_MARGIN
                    VERIFY_STURM_FAR ->
                        verification = Math.abs(referenceClinicalRefractionRight.sph - argSphere) <= CORRECTNESS_MARGIN
                }
            } else {
                isValueEmpty = true
            }
        }

        //check if correct
        if (!verification && !isValueEmpty) {
            // The first action repeats this eye from its instructions, and the second restarts
            // from STEP_START; the stored refractions are left unchanged.
            StyledDialog(
                this@ActivityMyopiaCheck,
                3,
                {
                    if (whichEye == "os") {
                        changeStep(STEP_LEFT_EYE_EXPLANATION)
                    } else if (whichEye == "od") {
                        changeStep(STEP_RIGHT_EYE_EXPLANATION)
                    }
                },
                {
                    changeStep(STEP_START)
                },
                getString(R.string.measurement_incorrect_dialog_title),
                getText(R.string.measurement_incorrect_dialog_message),
                getString(R.string.repeat_this_eye),
                getString(R.string.start_over))
        } else {
            //save results
            if (whichEye == "os") {
                // The duration is measured from the timestamp set when STEP_LEFT_EYE_MEASUREMENT
                // began.
                this.durationLeft = Localization.secondsSince(this.timestampStartLeft)

                //save measurement to be saved on server later
                this.timestampToSaveOnRefraction = System.currentTimeMillis() / 1000
                this.refractionToSaveLeft = Refraction(
                    timestampToSaveOnRefraction,
                    "myopia",
                    measurementType,
                    "os",
                    argSphere,
                    0.0f,
                    0,
                    durationLeft,
                    correctionType, 1.0f, 0.0f, "", "", "")
                this.distanceLeft = distance

                //change screen
                changeStep(STEP_RIGHT_EYE_EXPLANATION)
            } else if (whichEye == "od") {
                this.durationRight = Localization.secondsSince(this.timestampStartRight)

                //save measurement to be saved on server soon
                this.refractionToSaveRight = Refraction(
                    timestampToSaveOnRefraction,
                    "myopia",
                    measurementType,
                    "od",
                    argSphere,
                    0.0f,
                    0,
                    durationRight,
                    correctionType, 1.0f, 0.0f, "", "", "")
                this.distanceRight = distance

                //show processing and the finish screen
                changeStep(STEP_FINISHED)
            }
        }

        //stop the camera after either verification failed or success
        stopCamera()
    }

    /**
     * Any value other than "od" returns the left-eye reference; calling this before
     * updateCorrectionType throws, because the reference fields are lateinit.
     */
    fun getReferenceClinicalRefraction(whichEye: String): Refraction? {
        return when (whichEye) {
            "os" -> referenceClinicalRefractionLeft
            "od" -> referenceClinicalRefractionRight
            else -> referenceClinicalRefractionLeft
        }
    }

    fun updateCorrectionType(type: Int) {
        this.correctionType = type
        Utils.Log("correction type set $correctionType")

        //set reference refractions depending on correction type
        if (correctionType == 1) {
            if (lastClinicalRefractionLeft.isEmpty()) {
                referenceClinicalRefractionLeft = Refraction.empty()
            } else {
                referenceClinicalRefractionLeft = lastClinicalRefractionLeft.copy()
                referenceClinicalRefractionLeft.sphere = 0f
                referenceClinicalRefractionLeft.cylinder = 0f
                referenceClinicalRefractionLeft.axis = 0
            }

            if (lastClinicalRefractionRight.isEmpty()) {
                referenceClinicalRefractionRight = Refraction.empty()
            } else {
                referenceClinicalRefractionRight = lastClinicalRefractionRight.copy()
                referenceClinicalRefractionRight.sphere = 0f
                referenceClinicalRefractionRight.cylinder = 0f
                referenceClinicalRefractionRight.axis = 0
            }
        } else {
            // For any other type, the references are the very same objects as the last clinical
            // refractions, so a change to one shows in the other.
            referenceClinicalRefractionLeft = lastClinicalRefractionLeft
            referenceClinicalRefractionRight = lastClinicalRefractionRight
        }
        Utils.Log("Updated reference refractions: Left: $referenceClinicalRefractionLeft right: $referenceClinicalRefractionRight")
    }

    /**
     * currentStep is recorded for every value, including an unknown step and a STEP_START blocked
     * by the data gate; onResume later reads it.
     */
    fun changeStep(step: Int) {
        Utils.Log("changeStep() $step")

        //change fragment  according to step
        when(step) {
            STEP_START -> {
                if (initialRefractionDataReceivedSuccessfully) {
                    hideLoader()
                    navigateToFragment("fragmentEyeCheckStart")
                }
            }
            STEP_CALIBRATION -> {
                // check Calibration
                requestCalibrationResult.launch(CalibrationActivity.newIntent(this, profile))
            }
            STEP_LEFT_EYE_EXPLANATION -> {
                navigateToFragment("fragmentEyeCheckInstructions", "os")
            }
            STEP_LEFT_EYE_MEASUREMENT -> {
                //track the event
                App.firebaseAnalytics?.logEvent("myopia_control_started", Bundle())

                navigateToFragment("fragmentMyopiaMeasurement", "os")
                // The start time is taken after the fragment replacement is requested.
                this.timestampStartLeft = System.currentTimeMillis()
            }
            STEP_RIGHT_EYE_EXPLANATION -> {
                navigateToFragment("fragmentEyeCheckInstructions", "od")
            }
            STEP_RIGHT_EYE_MEASUREMENT -> {
                navigateToFragment("fragmentMyopiaMeasurement", "od")
                // The right-eye start time feeds durationRight in verifyMeasurementAndProceed.
                this.timestampStartRight = System.currentTimeMillis()
            }
            STEP_FINISHED -> {
                showLoader()
                navigateToFragment("fragmentEyeCheckFinish")
            }
            else -> {}
        }

        //save currently called step as our current step
        currentStep = step
    }

    /**
     * whichEye is used only by the instructions and measurement fragments, and currentEye is set
     * before the replacement. An unknown tag replaces nothing but is still recorded as
     * currentFragmentTag.
     */
    private fun navigateToFragment(fragmentTag: String, whichEye: String = "") {
        //change inner fragments
        when (fragmentTag) {
            "fragmentEyeCheckStart" -> {
                supportFragmentManager.homeNavigationReplace(FragmentEyeCheckStart.newInstance(), fragmentTag, R.id.frmMain)
            }
            "fragmentEyeCheckInstructions" -> {
                currentEye = whichEye
                // ARG_TAG is the only argument given to the instructions fragment.
                supportFragmentManager.homeNavigationReplace(FragmentEyeCheckInstructions.newInstance(ARG_TAG), fragmentTag, R.id.frmMain)
            }
            "fragmentMyopiaMeasurement" -> {
                //save active eye
                currentEye = whichEye
                supportFragmentManager.homeNavigationReplace(FragmentEyeCheckMyopia.newInstance(), fragmentTag, R.id.frmMain)
            }
            "fragmentEyeCheckFinish" -> {
                supportFragmentManager.homeNavigationReplace(FragmentEyeCheckFinish.newInstance(), fragmentTag, R.id.frmMain)
            }
            else -> {
                //nothing to do!
            }
        }

        //remember the currently shown fragment
        currentFragmentTag = fragmentTag
    }

    /**
     * Resumes once at the step chosen by the calibration callback. Later resumes stay at the eye
     * step under way.
     */
    override fun onResume() {
        // STEP_START, STEP_CALIBRATION and STEP_FINISHED all fall to the last branch and return to
        // the start screen; before the clinical data arrive, that branch only records the step.
        super.onResume()

        //continue with the step requested by an activity result or the eye step under way, otherwise start over
        if (this.nextStepFromOnActivityResult != -1) {
            changeStep(nextStepFromOnActivityResult)
            // The value is reset right after use, so a later resume does not repeat the
            // calibration follow-up.
            nextStepFromOnActivityResult = -1
        } else if (currentStep in STEP_LEFT_EYE_EXPLANATION..STEP_RIGHT_EYE_MEASUREMENT) {
            changeStep(currentStep)
        } else {
            changeStep(STEP_START)
        }
    }

    override fun showLoader() {
        // The safe call skips the loader when the layout has no view with that id.
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
    }

    override fun hideLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
    }

    /**
     * The message is shown first, and then the dismiss delegate is registered; the delegate runs
     * the given Runnable.
     */
    fun showStatus(message: String, onDismissDelegate: Runnable) {
        //show the message, then register the dismiss delegate
        findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(message)
        // The same StatusBar is looked up again, and nothing happens if it is not found.
        findViewById<StatusBar>(R.id.sb_status_bar)?.setUserInterfaceDelegate {
            onDismissDelegate.run()
        }
    }

    fun hideStatus() {
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
    }

    companion object Factory {
        //keys
        const val ARG_TAG = "myopiaControlActivity"
        const val ARG_FRAGMENT_TAG = "argPage"
        const val ARG_PROFILE = "argProfile"

        /**
         * Matched in verifyMeasurementAndProceed to pick sphCyl, sphHalfCyl or sph from the
         * reference refraction.
         */
        const val VERIFY_STURM_NEAR = 0  //which sturm line is shown, near point
        const val VERIFY_STURM_MIDDLE = 1  //middle
        const val VERIFY_STURM_FAR = 2  //far point

        /**
         * onResume treats the eye steps as the contiguous range 2..5, so the step values must keep
         * this order.
         */
        const val STEP_START = 0
        const val STEP_CALIBRATION = 1
        const val STEP_LEFT_EYE_EXPLANATION = 2
        const val STEP_LEFT_EYE_MEASUREMENT = 3
        const val STEP_RIGHT_EYE_EXPLANATION = 4
        const val STEP_RIGHT_EYE_MEASUREMENT = 5
        const val STEP_FINISHED = 6

        /**
         * The largest absolute difference accepted between the reference value and the measured
         * value.
         */
        const val CORRECTNESS_MARGIN = 3.0f

        /**
         * The profile may be null; onCreate then falls back to App.currentProfile, and after that
         * to an empty profile, which closes the activity.
         */
        fun newIntent(context: Context, profile: Profile?): Intent {
            return Intent(context, ActivityMyopiaCheck::class.java).apply {
                val bundle: Bundle = Bundle()
                bundle.putParcelable(ARG_PROFILE, profile)
                putExtras(bundle)
            }
        }
    }
}
