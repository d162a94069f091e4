/*
 * Runs an adaptive visual acuity test: the fragment shows a rotated optotype, rescales it from
 * camera-measured face distance, and moves its size up or down in logMAR steps based on the
 * direction of each swipe. Distance samples arrive through shareDistanceInterface, are averaged,
 * and drive both the optotype's physical size and the on-screen distance marker. Swipes and the
 * "can't see" button both end in processSwipe, which records the call, updates streak multipliers
 * and penalty mode, clamps the size to limits derived from the current distance, and starts the
 * fade-and-rotate animation. Decimal acuity and logMAR are kept in step after every scored call.
 * resetAlgorithm must run after the mode-specific fields are set, because it reads minimumDistance
 * and baseLogMarIncrement.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment

import java.util.concurrent.ThreadLocalRandom

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

import org.drasalix.myopia.R
import org.drasalix.myopia.java.camera.CameraPreviewTextureView
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.DistanceMarker
import org.drasalix.myopia.java.ui.EyeCheckInstructionsView
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.MeanFloat
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Refraction

class FragmentEyeCheckVA : Fragment(), View.OnTouchListener {

    /**
     * Recorded on every ACTION_DOWN in onTouch.
     */
    private var lastDownX = 0f
    private var lastDownY = 0f
    /**
     * Counts size changes, starting at 1; the test ends once this passes LIMIT_SIZE_CHANGES.
     */
    private var sizeChangeNumber = 1
    /**
     * Once set, correct steps are halved and wrong steps doubled; only resetAlgorithm clears it.
     */
    private var consecutiveBadCallsPenalty = false
    /**
     * Counts heading taps, which reveal the debug text.
     */
    private var secretCounter = 0
    /**
     * Total calls, fake ones included, before the test ends; onViewCreated sets 14 or 24 depending
     * on mode.
     */
    private var callTotalCount = 24

    // Research mode
    private var researchModeEnabled = false

    /**
     * All colors stay 0 until onViewCreated resolves them from resources.
     */
    private var colorStimulusBlue = 0 // set in onViewCreated
    private var colorStimulusBlack = 0
    private var colorStimulusGreen = 0
    private var colorBlack = 0
    private var colorWhite = 0
    private var colorGray = 0

    // Optotype size step in logMAR
    private var baseLogMarIncrement = 0.1f
    /**
     * Signed step applied to logMarVisualAcuity on a size change: negative after a correct call,
     * positive after a wrong one.
     */
    private var logMarIncrement = baseLogMarIncrement

    /**
     * Distance in millimetres the face must exceed; below it the marker turns to color 1 and the
     * "start from" hint appears.
     */
    private var minimumDistance = 450f
    /**
     * Seeds the averager and serves as the distance until the first face sample arrives.
     */
    private var currentMeanDistance = 300f
    /**
     * pushAndGet feeds each raw sample in and returns the averaged value used everywhere else.
     */
    private val meanDistance = MeanFloat(5, currentMeanDistance) // Averaging of the raw distance data

    /**
     * Holds whichever half of the fade-out / fade-in pair is currently running.
     */
    private var optotypeChangeAnimator: ObjectAnimator? = null
    /**
     * True from the start of the fade-out until the end of the fade-in; processSwipe ignores
     * swipes while it is set.
     */
    private var optotypeFadeAnimationInProgress = false

    // Best and worst possible optotype size
    private var maxDecimalVisualAcuity = OPTOTYPE_DVA_MAX // set on resetAlgorithm()
    /**
     * Floor for the shown decimal acuity, i.e. the largest optotype the screen width allows at the
     * current distance.
     */
    private var minDecimalVisualAcuity = OPTOTYPE_DVA_MIN // set on resetAlgorithm()
    /**
     * Size actually displayed, as decimal acuity; scaleOptotype turns it into millimetres.
     */
    private var optotypeDecimalVisualAcuity = OPTOTYPE_DVA_START // set on resetAlgorithm()
    /**
     * logMAR twin of optotypeDecimalVisualAcuity; scored calls change this and then derive the
     * decimal value from it.
     */
    private var logMarVisualAcuity = Refraction.decimalToLogMar(optotypeDecimalVisualAcuity)

    // Keep track of all current test calls, correct and incorrect, of current run
    private var calls = ArrayList<Boolean>()

    // Streak bonus or malus
    private var streakMultiplier = 1.0f
    /**
     * Running product of streakMultiplier values, held between 0.5 and STREAK_MULTIPLIER_BONUS
     * squared.
     */
    private var cumulativeStreakMultiplier = 1.0f
    /**
     * Holds the multiplier in force just before the last streak change; when it equals the bonus,
     * later calls get no new bonus.
     */
    private var streakMultiplierBeforeLastChange = 1.0f

    // Some calls are fake and do not count towards results
    private var fakeCallNumbers = listOf(9, 18)
    /**
     * 1-based index of the next call, fake calls included.
     */
    private var callNumber = 1

    // Device specific variables, defaults here
    private var displayDPI = 300f
    private var displayWidthPx = 1080
    private var displayHeightPx = 1920

    /**
     * Orientation currently shown, one of the ORIENTATION_* values; a swipe is correct when it
     * equals this.
     */
    private var currentOrientation = ORIENTATION_RIGHT

    // For gesture recognition
    private lateinit var mDetector: GestureDetectorCompat

    /**
     * Only inflates the layout; all wiring happens in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_eye_check_visual_acuity, container, false)
    }

    /**
     * Configures mode, colors and limits, resets the algorithm, starts the camera and decides
     * whether the tutorial shows. Everything except the three button listeners happens only when
     * the activity is an ActivityEyeCheck.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        researchModeEnabled = App.sharedPreferencesManager.researchModeEnabled

        (activity as? ActivityEyeCheck)?.let {
            // mDetector is lateinit and is only created here; the touch listener is attached in
            // the same block, so onTouch never runs without a detector.
            mDetector = GestureDetectorCompat(
                it,
                MyGestureListener(
                    processSwipeCallback = ::processSwipe,
                )
            )
            view.setOnTouchListener(this)
        }

        (activity as? ActivityEyeCheck)?.let { eyeCheck ->

            eyeCheck.apply {
                // getColor resolves against the activity, so these are only valid after
                // attachment, which is why they are not set at declaration.
                colorStimulusBlue = getColor(R.color.stimulusBlue)
                colorStimulusBlack = getColor(R.color.stimulusBlackLowContrast)
                colorStimulusGreen = getColor(R.color.green)
                colorBlack = getColor(R.color.black)
                colorWhite = getColor(R.color.white)
                colorGray = getColor(R.color.darkGray)
            }

            // Null display sizes keep the 1080 x 1920 defaults.
            displayWidthPx = eyeCheck.getDisplayWidth() ?: displayWidthPx
            displayHeightPx = eyeCheck.getDisplayHeight() ?: displayHeightPx
            // Horizontal DPI feeds every millimetre-to-pixel and pixel-angle calculation in the
            // size limits.
            displayDPI = resources.displayMetrics.xdpi

            // Quick binocular mode uses a shorter test with larger steps, so it reaches a result
            // in fewer calls.
            if (eyeCheck.quickBinocularMode) {
                eyeCheck.stimulusColor = "blackOnWhite"
                eyeCheck.stimulusType = "snellenE"
                // Fake calls 4 and 10 fall inside the 14 calls, so 12 of them are scored.
                callTotalCount = 14
                fakeCallNumbers = listOf(4, 10)
                baseLogMarIncrement = 0.2f
            } else {
                // Standard mode: 24 calls with fakes at 9 and 18 and 0.1 logMAR steps;
                // stimulusColor then depends on correctionType.
                eyeCheck.stimulusType = "landoltC"
                callTotalCount = 24
                fakeCallNumbers = listOf(9, 18)
                baseLogMarIncrement = 0.1f

                // Any correctionType other than 0 or 1 leaves the stimulus color as the activity
                // had it and keeps the 450 mm default.
                when (eyeCheck.correctionType) {
                    0 -> {
                        eyeCheck.stimulusColor = "blueOnBlack"
                        minimumDistance = 1000f
                    }
                    // Lower-density screens demand a larger minimum distance, e.g. 200 DPI
                    // requires 600 mm while more than 350 DPI allows 450 mm.
                    1 -> {
                        eyeCheck.stimulusColor = "blackOnWhite"
                        minimumDistance = when {
                            displayDPI <= 200 -> 600f
                            displayDPI <= 250 -> 550f
                            displayDPI <= 300 -> 500f
                            displayDPI <= 350 -> 500f
                            else -> 450f
                        }
                    }
                }
            }

            // Must follow the mode branch: it computes limits at minimumDistance and copies
            // baseLogMarIncrement into logMarIncrement.
            resetAlgorithm()

            // Starts invisible so that blipSuccessOrError can fade it in and back out.
            view.findViewById<ImageView>(R.id.iv_success_or_error)?.let {
                it.alpha = 0.0f
            }

            view.findViewById<DistanceMarker>(R.id.distanceMarker)?.init(
                700f,
                displayHeightPx
            )

            // Applies the colors and optotype drawable chosen above; unknown strings leave the
            // layout unchanged.
            applyInterfaceConfigToUI(eyeCheck.stimulusColor, eyeCheck.stimulusType)

            // Reads the preference again rather than using researchModeEnabled; the button label
            // offers the color toggle.
            if (App.sharedPreferencesManager.researchModeEnabled) {
                eyeCheck.toggleResearchModeButton(true, getString(R.string.change_color))
            }

            // Initialize Camera and start monitoring sensors
            view.findViewById<CameraPreviewTextureView>(R.id.atv_camera_preview)?.let { tv ->
                eyeCheck.initializeAndStartCamera(tv, shareDistanceInterface)
            }

            // processSwipe only accepts input while this view's alpha is exactly 0, so the
            // tutorial branch blocks swipes until it is dismissed.
            view.findViewById<EyeCheckInstructionsView>(R.id.eciv_instructions)?.let { instructionsView ->
                instructionsView.alpha = 0.0f

                // Show Visual Acuity test instruction screen.
                if (!App.sharedPreferencesManager.showVisualAcuityTutorial || eyeCheck.currentEye == "od") {
                    // The tutorial is skipped when it is turned off or when the current eye is
                    // "od"; the marker is shown straight away.
                    instructionsView.setType(1)
                    view.findViewById<DistanceMarker>(R.id.distanceMarker)?.show()
                    instructionsView.hide()
                } else {
                    // Tutorial path: the marker only appears once the confirm button is pressed.
                    instructionsView.showView(2)
                    if (eyeCheck.quickBinocularMode) {
                        instructionsView.setCenterIcon(3)
                    } else {
                        instructionsView.setCenterIcon(2)
                    }
                    if (eyeCheck.stimulusColor == "blueOnBlack") {
                        view.findViewById<EyeCheckInstructionsView>(R.id.eciv_instructions)?.apply {
                            setOptotypeColor(colorStimulusBlue)
                        }
                    }
                    instructionsView.setViewInteractionInterface(
                        object : EyeCheckInstructionsView.ViewInteractionInterface {
                            override fun onConfirmButtonPressed() {
                                instructionsView.hideView()
                                view.findViewById<DistanceMarker>(R.id.distanceMarker)?.show()
                            }
                        })
                }
            }
        }

        // Restarting is delegated to ActivityVisualAcuity; other hosts make this a no-op.
        view.findViewById<Button>(R.id.bt_start_over)?.let {
            it.setOnClickListener {
                (activity as? ActivityVisualAcuity)?.startMeasurementOver()
            }
        }

        // Always scored as a wrong call, because skipSwipe submits an orientation different from
        // the one shown.
        view.findViewById<Button>(R.id.bt_cant_see)?.let {
            it.setOnClickListener {
                skipSwipe()
            }
        }

        // Tapping the heading a few times reveals the debug text
        view.findViewById<TextView>(R.id.tv_heading)?.let {
            it.setOnClickListener {
                // Post-increment: the counter reads 0, 1, 2 and then 3, so the fourth tap is the
                // first to show the debug text.
                if (secretCounter++ >= 3) {
                    view.findViewById<TextView>(R.id.tv_debug)?.show()
                }
            }
        }
    }

    /**
     * Receives face-distance samples from the camera; each sample resizes the optotype and updates
     * the marker and the distance hint.
     */
    private val shareDistanceInterface = object : ActivityEyeCheck.ShareDistanceInterface {
        override fun onFaceLost() {
        }

        // The distance is handled as millimetres: it is divided by 10 for the centimetre label.
        // The eye-open values are not used here.
        override fun onFaceDetected(distance: Float, leftEyeOpen: Float?, rightEyeOpen: Float?) {

            try {
                // Scaled size changes only show up here, so a new size picked in processSwipe
                // appears at the next face sample.
                currentMeanDistance = meanDistance.pushAndGet(distance) // sensor values move the stimulus
                // Recomputed for every sample, so the optotype keeps the same visual angle as the
                // user moves.
                scaleOptotype(currentMeanDistance)

                view?.findViewById<DistanceMarker>(R.id.distanceMarker)?.move(currentMeanDistance)
                view?.findViewById<DistanceMarker>(R.id.distanceMarker)?.saySomething(
                    String.format(
                        getString(R.string.format_distance_cm),
                        (currentMeanDistance / 10f).toInt()), true
                )

                // Farther than the minimum: the marker uses color 1 otherwise, and the tutorial
                // layer's page 1 is hidden.
                if (currentMeanDistance > minimumDistance) {
                    view?.findViewById<DistanceMarker>(R.id.distanceMarker)?.setMarkerColor(2)
                    view?.findViewById<EyeCheckInstructionsView>(R.id.eciv_instructions)?.apply {
                        hideView(1)
                    }
                } else {
                    // Too close: shows the required distance in whole centimetres, e.g. 500 mm is
                    // shown as 50.
                    view?.findViewById<DistanceMarker>(R.id.distanceMarker)?.setMarkerColor(1)
                    view?.findViewById<EyeCheckInstructionsView>(R.id.eciv_instructions)?.apply {
                        showView(1)
                        setSubtitle(
                            getString(R.string.start_from_cm, (minimumDistance / 10f).toInt()),
                            1
                        )
                        // Of the minimum distances set in onViewCreated, only the 1000 mm
                        // blue-on-black case reaches 630 mm.
                        if (minimumDistance >= 630f)
                            showBottomExplanation(1)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every event goes to the gesture detector. Returning its result for ACTION_DOWN, which is
     * true because onDown returns true, keeps the rest of the gesture coming to this listener.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Called on every event, not just on taps.
        view?.performClick()
        event?.let {
            // Both branches forward the event; the DOWN branch also records where the touch
            // started.
            return if (it.action == MotionEvent.ACTION_DOWN) {
                lastDownX = it.x
                lastDownY = it.y
                mDetector.onTouchEvent(it)
            } else {
                mDetector.onTouchEvent(it)
            }
        } ?: return true
    }

    /**
     * Fades the indicator in over 200 ms and back out in reverse; isActivated selects the success
     * or error look.
     */
    private fun blipSuccessOrError(success: Boolean) {
        view?.findViewById<ImageView>(R.id.iv_success_or_error)?.let {
            it.isActivated = success
            ObjectAnimator.ofPropertyValuesHolder(it,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)).apply {
                duration = 200
                repeatCount = 1
                repeatMode = ObjectAnimator.REVERSE
            }.start()
        }
    }

    /**
     * Sizes the optotype so that its full width subtends 9 / decimal acuity arcminutes at
     * faceDistance (millimetres).
     */
    private fun scaleOptotype(faceDistance: Float) {
        // Half-angle in degrees = (1 / dVA) * 9 / 60 / 2, and width = 2 * d * tan(half). Example:
        // dVA 0.125 at 500 mm gives 0.6 degrees, tan about 0.01047, so width is about 10.47 mm.
        val targetWidthInMm = (faceDistance * 2f *
                tan(Math.toRadians((1f / optotypeDecimalVisualAcuity * 9f / 60f / 2f).toDouble()))).toFloat()
        // Converts millimetres to pixels through the display metrics, so the physical size follows
        // the screen's density.
        val targetWidthInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_MM,
            targetWidthInMm,
            resources.displayMetrics
        )
        // Square view: height and width both take the computed width.
        view?.findViewById<ImageView>(R.id.iv_optotype)?.let {
            it.layoutParams.height = targetWidthInPx.toInt()
            it.layoutParams.width = targetWidthInPx.toInt()
            it.requestLayout()
        }
    }

    /**
     * Chooses a random orientation out of 4, animates a fade-out, rotates at the end of it, then
     * fades back in.
     */
    private fun orientOptotype(avoidRepeat: Boolean = true) {
        // Optionally never show the same orientation twice in a row
        val newOrientation = ThreadLocalRandom.current().nextInt(0, 4)
        // A repeat is rerolled by recursion; the inner call sets currentOrientation and starts the
        // animation, so this frame returns at once.
        val rotation = if (newOrientation == currentOrientation && avoidRepeat) {
            orientOptotype(true)
            return
        } else when (newOrientation) {
            ORIENTATION_LEFT -> 180f
            ORIENTATION_RIGHT -> 0f
            ORIENTATION_UP -> 270f
            ORIENTATION_DOWN -> 90f
            else -> 0f
        }
        // Without a view, no animation runs, but currentOrientation still changes below.
        view?.findViewById<ImageView>(R.id.iv_optotype)?.let {
            optotypeChangeAnimator = ObjectAnimator.ofPropertyValuesHolder(
                it, PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)).apply {
                // The new rotation is applied only when the 100 ms fade-out ends, so the old
                // orientation never shows at full alpha in the new rotation.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        this@apply.removeAllListeners()

                        // Rotation is set while the view is invisible, then a 450 ms fade-in
                        // follows.
                        it.rotation = rotation
                        optotypeChangeAnimator = ObjectAnimator.ofPropertyValuesHolder(
                            it, PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)).apply {
                            addListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animation: Animator?) {}
                                override fun onAnimationEnd(animation: Animator?) {
                                    // Swipes are accepted again only after the fade-in completes.
                                    optotypeFadeAnimationInProgress = false
                                    this@apply.removeAllListeners()
                                }
                                override fun onAnimationCancel(animation: Animator?) {}
                                override fun onAnimationStart(animation: Animator?) {}
                            })
                            duration = 450
                            start()
                        }
                    }
                    override fun onAnimationCancel(animation: Animator?) {}
                    // Set on start of the fade-out, so swipes are blocked for the whole 550 ms
                    // sequence.
                    override fun onAnimationStart(animation: Animator?) {
                        optotypeFadeAnimationInProgress = true
                    }
                })
                duration = 100
                start()
            }
        }
        // Updated right away, before the animation ends, so the next swipe is checked against the
        // new orientation.
        currentOrientation = newOrientation
    }

    /**
     * Submits the orientation after the current one, wrapping 3 to 0, so it never matches and
     * always counts as a wrong call.
     */
    private fun skipSwipe() {
        val swipe = currentOrientation + 1
        // Example: currentOrientation 3 (down) gives 4, which wraps to 0 (left).
        processSwipe(if (swipe > 3) 0 else swipe)
    }

    // Main algorithm callback for swipe behavior
    private fun processSwipe(swipeDirection: Int) {

        // Ignore swipe actions while optotype fade animation is in progress
        if (optotypeFadeAnimationInProgress) return

        // Ignore swipe actions unless the instruction view is hidden, its alpha being the indicator
        if (view?.findViewById<EyeCheckInstructionsView>(R.id.eciv_instructions)?.alpha != 0.0f) {
            // With no view, the safe-call gives null, which is not 0.0f, so the swipe is ignored
            // as well.
            return
        }

        // Set max and min sizes of the optotype for the current distance
        setMaxOptotypeDecimalVisualAcuity(currentMeanDistance)
        // Limits are recomputed at the averaged distance before every call, so both clamp bounds
        // follow the user's current position.
        setMinOptotypeDecimalVisualAcuity(currentMeanDistance)

        // Correct when the swipe matches the shown orientation. Since lower logMAR means finer
        // detail, a correct call moves the size down by the increment and a wrong one moves it up.
        val fine = currentOrientation == swipeDirection
        val correction = if (fine) -1f else +1f
        // Stays true unless the size changes, so the orientation may repeat only right after a
        // size change.
        var avoidRepeat = true

        // Fake calls do not count towards the result
        if (!fakeCallNumbers.contains(callNumber)) {

            // Only scored calls are recorded, so streak and wrong-in-a-row checks skip the fake
            // calls.
            calls.add(fine)

            // Halve the streak multiplier on a streak change, otherwise apply the streak bonus if any
            streakMultiplier = if (streakHasChanged()) {
                // Example: a right call after a wrong one saves the old multiplier and sets 0.5,
                // halving the cumulative product, e.g. 1.1892 becomes 0.5946.
                streakMultiplierBeforeLastChange = streakMultiplier
                0.5f
            } else if (streakMultiplierBeforeLastChange != STREAK_MULTIPLIER_BONUS) {
                // The first call gets the bonus outright: the cumulative multiplier becomes
                // 1.1892, and the first increment is 0.1 * 1.1892, about 0.119.
                if (callNumber == 1) {
                    STREAK_MULTIPLIER_BONUS
                } else if (callNumber < 18) {
                    // Between calls 2 and 17 the bonus depends on three equal results in a row.
                    getStreakMultiplier()
                } else {
                    // From call 18 on, no new bonus is applied.
                    1.0f
                }
            } else {
                1.0f
            }
            // Take streak multiplier defined above and bonus/malus one step up or down.
            cumulativeStreakMultiplier = (cumulativeStreakMultiplier * streakMultiplier)
                .coerceAtMost(STREAK_MULTIPLIER_BONUS.toDouble().pow(2.0).toFloat())  // Stop power creep with sane max and min constraints
                .coerceAtLeast(0.5f)

            // Current sizeChange is raised by current cumulativeStreakMultiplier
            logMarIncrement = baseLogMarIncrement * cumulativeStreakMultiplier * correction

            // A correct call only moves the size after three correct calls in a row; isolated
            // correct calls just feed the streak logic.
            if (fine) {
                // Only change size after three right calls in a row
                if (gotLastThreeRight()) {
                    // In penalty mode the step toward smaller optotypes is halved, e.g. -0.1
                    // becomes -0.05.
                    logMarVisualAcuity += if (consecutiveBadCallsPenalty) {
                        logMarIncrement * 0.5f
                    } else {
                        logMarIncrement
                    }
                    sizeChangeNumber++
                    avoidRepeat = false
                }
            } else {
                // Penalty mode after three wrong in a row or two wrong in a row twice
                if (gotLastThreeWrong() || gotTwoWrongTwice()) {
                    // Sticky: nothing in this method clears it again.
                    consecutiveBadCallsPenalty = true
                }
                // Every wrong call changes the size, doubled in penalty mode, e.g. +0.1 becomes
                // +0.2.
                logMarVisualAcuity += if (consecutiveBadCallsPenalty) {
                    logMarIncrement * 2f
                } else {
                    logMarIncrement
                }
                sizeChangeNumber++
                avoidRepeat = false
            }
            // Incremented after scoring, so the streak checks above saw the number of the call
            // just answered.
            callNumber++

            val newOptotypeStep = Refraction.logMarToDecimal(logMarVisualAcuity)
            // The displayed size is clamped to the current distance limits, and later steps
            // continue from the clamped size.
            val newInRange = if (
                newOptotypeStep > maxDecimalVisualAcuity
            ) {
                // Example: if the step yields decimal 1.2 and the max is 1.0, 1.0 is shown and
                // logMAR is rederived from 1.0.
                maxDecimalVisualAcuity
            } else {
                // Recomputes the same value as newOptotypeStep, then applies the lower bound.
                Refraction.logMarToDecimal(logMarVisualAcuity).let {
                    if (it < minDecimalVisualAcuity) {
                        minDecimalVisualAcuity
                    } else {
                        it
                    }
                }
            }
            setOptotypeDecimalVisualAcuity(newInRange)
            // Rederiving logMAR from the clamped value keeps repeated steps from drifting past a
            // limit.
            logMarVisualAcuity = Refraction.decimalToLogMar(newInRange)

            // Test finishes after enough size changes or calls
            if (sizeChangeNumber > LIMIT_SIZE_CHANGES || callNumber > callTotalCount) {
                (activity as? ActivityVisualAcuity)?.verifyMeasurementAndProceed(
                    optotypeDecimalVisualAcuity,
                    currentMeanDistance
                )
            }

        } else {
            // Fake call: dividing decimal acuity by 3 makes the optotype about three times wider,
            // and logMAR is left unchanged, so the next scored call returns to the tracked size.
            // The end-of-test check does not run on these calls.
            setOptotypeDecimalVisualAcuity(Refraction.logMarToDecimal(logMarVisualAcuity) / 3f)
            callNumber++
        }

        // Feedback is shown for fake calls too.
        blipSuccessOrError(fine)

        // Also called for fake calls, which always keep avoidRepeat true.
        orientOptotype(avoidRepeat)
        showDebugString()
    }

    // Check if the current call result differs from the last one
    private fun streakHasChanged(): Boolean {
        // Needs two recorded calls; with fewer there is no change to detect.
        if (calls.size >= 2) {
            return calls[calls.size - 1] != calls[calls.size - 2]
        }
        return false
    }

    // Streak bonus after three equal calls in a row
    private fun getStreakMultiplier(): Float {
        // The window excludes the first two calls and the last ones: with 24 calls, sizes 3 to 17
        // qualify; with 14, sizes 3 to 7.
        return if (calls.size > 2 && calls.size < callTotalCount - 6) {
            // Three equal calls qualify whether they are all right or all wrong, so wrong streaks
            // also grow the step.
            if (currentCall() == lastCall() && lastCall() == secondToLastCall()) {
                STREAK_MULTIPLIER_BONUS
            } else {
                1f
            }
        } else
            1f
    }

    /**
     * The size check also rules out the nulls returned by the accessors on short lists.
     */
    private fun gotLastThreeRight() =
        calls.size.let {
            it >= 3 && currentCall() == true && lastCall() == true && secondToLastCall() == true
        }

    /**
     * Mirror of gotLastThreeRight for three wrong calls.
     */
    private fun gotLastThreeWrong() =
        calls.size.let {
            it >= 3 && currentCall() == false && lastCall() == false && secondToLastCall() == false
        }

    /**
     * Counts runs of wrong calls that reach length two across the whole run. Example: wrong,
     * wrong, right, wrong, wrong gives 2 and returns true, while wrong, wrong, wrong counts once.
     */
    private fun gotTwoWrongTwice(): Boolean {
        var doubleWrongsCount = 0
        var i = 0
        // A run of three or more adds only one, since only i == 2 triggers the count.
        for (item in calls) {
            if (!item) {
                i++
                if (i == 2) doubleWrongsCount++
            } else {
                i = 0
            }
        }
        return doubleWrongsCount >= 2
    }

    /**
     * Most recent scored call, or null on an empty list.
     */
    private fun currentCall(): Boolean? {
        return calls.getOrNull(calls.size - 1)
    }

    /**
     * Call before the most recent one, or null with fewer than two calls.
     */
    private fun lastCall(): Boolean? {
        return calls.getOrNull(calls.size - 2)
    }

    /**
     * Third most recent call, or null with fewer than three calls.
     */
    private fun secondToLastCall(): Boolean? {
        return calls.getOrNull(calls.size - 3)
    }

    // Smallest optotype is limited by the visual angle of one pixel at this distance
    private fun setMaxOptotypeDecimalVisualAcuity(distanceMm: Float) {
        // Pixel pitch in millimetres, e.g. 25.4 / 300 = 0.0847 mm at 300 DPI.
        val pixelSizeMm = 1f / (displayDPI / 25.4f)
        // Factor clamped to 0.4..0.8, with 400 mm and 1500 mm as the ends of the fit.
        val contrast = Utils.linearFit(distanceMm,
            400f, 1500f, // min and max distance from display
            0.4f, 0.8f
        ).coerceAtLeast(0.4f).coerceAtMost(0.8f)
        // Angle of one pixel in arcminutes: at 300 DPI and 500 mm, atan(0.0847 / 500) gives about
        // 0.582 arcminutes.
        val pixelVisualAngle = (atan(pixelSizeMm / distanceMm) * 60f * 180f / PI).toFloat()
        // With that angle, factors from 0.4 to 0.8 give about 0.69 to 1.37; the floor lifts
        // anything below 1 to 1.
        maxDecimalVisualAcuity = (1f / pixelVisualAngle * contrast).coerceAtLeast(1f)
    }

    // Largest optotype is limited by the display width at this distance
    private fun setMinOptotypeDecimalVisualAcuity(distanceMm: Float) {
        // Screen width in millimetres: 1080 px at 300 DPI gives 1080 * 25.4 / 300 = 91.44 mm.
        val displayWidthMm: Double = (1.0 / (displayDPI / 25.4)) * displayWidthPx
        // Angle of the full screen width: at 500 mm, atan(91.44 / 500) gives about 622 arcminutes.
        val visualAngleInArcMinutes: Float = (atan(displayWidthMm / distanceMm) * 60f * 180f / PI).toFloat()
        // 9 / 622 * 1.3 gives about 0.0188; min() means OPTOTYPE_DVA_MIN is an upper cap on this
        // floor, so the floor is never above 0.0675.
        minDecimalVisualAcuity = min(9f / visualAngleInArcMinutes * FUDGE_SCREEN_SIZE, OPTOTYPE_DVA_MIN)
    }

    /**
     * Stores the size only; it becomes visible at the next scaleOptotype call.
     */
    private fun setOptotypeDecimalVisualAcuity(dVA: Float) {
        optotypeDecimalVisualAcuity = dVA
    }

    /**
     * Writes the algorithm state into tv_debug, which stays hidden until the heading has been
     * tapped four times.
     */
    private fun showDebugString() {
        view?.findViewById<TextView>(R.id.tv_debug)?.let {
            // The fake flag refers to callNumber, which by now is the next call.
            it.text = String.format(
                Localization.gcl(),
                "Try: %d (fake: %b), change: %d, +/- %1.3f logMAR (x%1.2f),\n" +
                        "dVA: %3.3f = %3.3f logMAR,\n" +
                        "DPI: %3.0f, dVAmax: %3.3f, dVAmin: %3.3f.",
                callNumber,
                fakeCallNumbers.contains(callNumber),
                sizeChangeNumber,
                logMarIncrement,
                cumulativeStreakMultiplier,
                optotypeDecimalVisualAcuity,
                logMarVisualAcuity,
                displayDPI,
                maxDecimalVisualAcuity,
                minDecimalVisualAcuity
            )
        }
    }

    /**
     * Restarts the run from OPTOTYPE_DVA_START, with size limits computed at minimumDistance until
     * the first swipe recomputes them at the measured distance.
     */
    private fun resetAlgorithm() {
        setMaxOptotypeDecimalVisualAcuity(minimumDistance)
        setMinOptotypeDecimalVisualAcuity(minimumDistance)
        // A fresh list, so streak and wrong-run checks start from no history.
        calls = ArrayList()
        streakMultiplier = 1.0f
        cumulativeStreakMultiplier = 1.0f
        streakMultiplierBeforeLastChange = 1.0f
        callNumber = 1
        sizeChangeNumber = 1
        consecutiveBadCallsPenalty = false
        logMarIncrement = baseLogMarIncrement
        optotypeDecimalVisualAcuity = OPTOTYPE_DVA_START
        logMarVisualAcuity = Refraction.decimalToLogMar(optotypeDecimalVisualAcuity)
        showDebugString()
        // Shows a new random orientation for the first call.
        orientOptotype()
    }

    // Switches to the next stimulus color
    fun toggleStimulusColor() {

        (activity as? ActivityEyeCheck)?.let {
            // Cycles through the two colors; an unknown current value gives index -1, so the cycle
            // restarts at blueOnBlack.
            val options = arrayOf("blueOnBlack", "blackOnWhite")
            it.stimulusColor = options[options.indexOf(it.stimulusColor).let { i ->
                if (i + 1 == options.size) {
                    0
                } else {
                    i + 1
                }
            }]
            applyInterfaceConfigToUI(it.stimulusColor, it.stimulusType)
        }
    }

    /**
     * Background, heading, button, debug text and optotype colors follow stimulusColor, and the
     * drawable follows stimulusType; values other than those listed change nothing.
     */
    private fun applyInterfaceConfigToUI(stimulusColor: String = "blueOnBlack", stimulusType: String = "landoltC") {

        if (stimulusColor == "blueOnBlack") {
            view?.findViewById<FrameLayout>(R.id.fl_stimulus_background)?.setBackgroundColor(colorBlack)
            view?.findViewById<ImageView>(R.id.iv_swipe_directions)?.setImageResource(R.mipmap.bg_optotype_swipe_directions_white)
            view?.findViewById<TextView>(R.id.tv_heading)?.setTextColor(colorWhite)
            view?.findViewById<Button>(R.id.bt_start_over)?.setTextColor(colorGray)
            view?.findViewById<TextView>(R.id.tv_debug)?.setTextColor(colorGray)
            view?.findViewById<ImageView>(R.id.iv_optotype)?.setColorFilter(colorStimulusBlue)

        } else if (stimulusColor == "blackOnWhite") {
            // Clears the blue tint left by blueOnBlack so the drawable shows its own colors.
            view?.findViewById<ImageView>(R.id.iv_optotype)?.colorFilter = null
            view?.findViewById<FrameLayout>(R.id.fl_stimulus_background)?.setBackgroundColor(colorWhite)
            view?.findViewById<ImageView>(R.id.iv_swipe_directions)?.setImageResource(R.mipmap.bg_optotype_swipe_directions_black)
            view?.findViewById<TextView>(R.id.tv_heading)?.setTextColor(colorBlack)
            view?.findViewById<Button>(R.id.bt_start_over)?.setTextColor(colorBlack)
            view?.findViewById<TextView>(R.id.tv_debug)?.setTextColor(colorGray)
        }

        // Independent of the color branch, so color and optotype shape can be combined freely.
        if (stimulusType == "landoltC") {
            view?.findViewById<ImageView>(R.id.iv_optotype)?.setImageResource(R.drawable.svg_optotype_c_bars)
        } else if (stimulusType == "snellenE") {
            view?.findViewById<ImageView>(R.id.iv_optotype)?.setImageResource(R.drawable.svg_optotype_e_bars)
        }
    }

    // ----- Interfaces and value keepers ----------------------------------------------------------

    fun isConnected() {}

    fun isDisconnected() {}

    override fun onResume() {
        super.onResume()
        // Runs on every resume, and onViewCreated already reset once, so returning to the fragment
        // restarts the test.
        resetAlgorithm()
    }

    /**
     * Hides the research-mode button that onViewCreated may have shown.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as? ActivityEyeCheck)?.toggleResearchModeButton(false)
    }

    // ----- Inner classes -------------------------------------------------------------------------

    private class MyGestureListener(
        private val processSwipeCallback: (swipeDirection: Int) -> Unit,
    ) : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true here makes the detector report the down as handled, which keeps the rest
         * of the gesture flowing in so onFling can fire.
         */
        override fun onDown(event: MotionEvent): Boolean { return true }

        /**
         * The larger axis of movement decides horizontal versus vertical, with ties going
         * vertical, and moves of SWIPE_THRESHOLD pixels or less are ignored. Screen y grows
         * downward, so a positive diffY is a downward swipe.
         */
        override fun onFling(
            motionEventStart: MotionEvent,
            motionEventEnd: MotionEvent,
            vX: Float,
            vY: Float
        ): Boolean {
            // Every swipe handler returns false, so this stays false even when a swipe was
            // reported.
            var result = false
            try {
                val diffY: Float = motionEventEnd.y - motionEventStart.y
                val diffX: Float = motionEventEnd.x - motionEventStart.x
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Example: a 150 px right and 40 px down move counts as a swipe to the right.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                        result = if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD) {
                        result = if (diffY > 0) {
                            onSwipeBottom()
                        } else {
                            onSwipeTop()
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return result
        }

        /**
         * Each handler passes one ORIENTATION_* value to processSwipe.
         */
        fun onSwipeRight(): Boolean {
            processSwipeCallback.invoke(ORIENTATION_RIGHT)
            return false
        }

        fun onSwipeLeft(): Boolean {
            processSwipeCallback.invoke(ORIENTATION_LEFT)
            return false
        }

        fun onSwipeTop(): Boolean {
            processSwipeCallback.invoke(ORIENTATION_UP)
            return false
        }

        fun onSwipeBottom(): Boolean {
            processSwipeCallback.invoke(ORIENTATION_DOWN)
            return false
        }

        companion object {
            /**
             * Minimum travel in pixels along the dominant axis.
             */
            const val SWIPE_THRESHOLD = 100
        }
    }

    companion object {
        /**
         * Tag for identifying this fragment.
         */
        const val ARG_TAG = "fragmentVAMeasurement"

        // Test ends after this many size changes
        private const val LIMIT_SIZE_CHANGES = 18

        /**
         * Initial value of maxDecimalVisualAcuity only; resetAlgorithm replaces it with a
         * distance-based limit.
         */
        private const val OPTOTYPE_DVA_MAX = 1.0f
        private const val OPTOTYPE_DVA_MIN = 0.0675f
        private const val OPTOTYPE_DVA_START = 0.125f

        /**
         * The cumulative multiplier is capped at this value squared, about 1.414.
         */
        private const val STREAK_MULTIPLIER_BONUS = 1.1892f

        // <-     ->      /\     \/
        private const val ORIENTATION_LEFT = 0
        /**
         * Values 0 to 3 match the range of the random draw in orientOptotype and the wrap in
         * skipSwipe.
         */
        private const val ORIENTATION_RIGHT = 1
        private const val ORIENTATION_UP = 2
        private const val ORIENTATION_DOWN = 3

        private const val FUDGE_DPI = 0.7f
        private const val FUDGE_SCREEN_SIZE = 1.3f

        /**
         * Takes no arguments; all configuration comes from the host activity.
         */
        fun newInstance(): FragmentEyeCheckVA {
            return FragmentEyeCheckVA()
        }
    }
}
