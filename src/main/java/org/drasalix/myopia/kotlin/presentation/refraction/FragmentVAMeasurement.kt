/*
 * Runs an adaptive visual-acuity staircase on screen: it shows one optotype in a random
 * orientation and sizes it from a running mean of the face distance that VisualAcuityActivity
 * reports. The user answers by swiping toward the opening, or with the "can't see" button, which
 * is always scored wrong. processSwipe records each scored answer in calls and uses streak and
 * penalty rules over that list to change logMAR. It then clamps the result between
 * distance-derived limits and opens the completion dialog once the change or call limits are
 * passed. onViewCreated must fetch display metrics and interfaceConfig from the activity before
 * resetAlgorithm and the UI styling run, and onResume resets the whole staircase again.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment

import java.util.concurrent.ThreadLocalRandom

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.DistanceMarker
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.MeanFloat
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.linearFit

class FragmentVAMeasurement: Fragment(), View.OnTouchListener {

    /**
     * Created in onViewCreated. onTouch forwards every event to it, so touches can only be handled
     * once the view has been set up.
     */
    private lateinit var mDetector: GestureDetectorCompat
    /**
     * Bundle from VisualAcuityActivity, of which only the stimulusType and stimulusColor keys are
     * read.
     */
    private lateinit var interfaceConfig: Bundle
    private var researchMode: Boolean = false

    /**
     * Each reported face distance goes in through pushAndGet, and the returned value becomes
     * currentMeanDistance.
     */
    private val meanDistance = MeanFloat(5, 300f)
    /**
     * Used by processSwipe to recompute the acuity limits and passed to
     * verifyMeasurementAndProceed as the measuring distance.
     */
    private var currentMeanDistance = 300f
    /**
     * Answers given while callNumber equals 9 or 18 are not recorded in calls and do not change
     * logMarVisualAcuity.
     */
    private val fakeCallNumbers = listOf(9, 18)
    /**
     * One entry per scored answer, true when correct; the streak helpers read only the last three
     * entries, except gotTwoWrongTwice, which scans all of them.
     */
    private var calls = ArrayList<Boolean>()
    /**
     * Starts at 1 and counts scored and fake answers alike, so the limit of 24 includes the two
     * fake calls.
     */
    private var callNumber = 1
    /**
     * Grows by one on every logMAR step; the test ends when it exceeds 18.
     */
    private var sizeChangeNumber = 1
    /**
     * Once set it stays set until resetAlgorithm: it halves the step after three correct answers
     * and doubles the step after a wrong one.
     */
    private var consecutiveBadCallsPenalty: Boolean = false
    private lateinit var swipeIndicatorAnimator: ObjectAnimator
    private lateinit var moveAwayFader: ObjectAnimator
    /**
     * Maintained by fadeListener so that show/hide calls made on every distance update do not
     * restart a running fade.
     */
    private var fadeInProgress = false
    /**
     * Touch-down point; the swipe indicator scales with the distance from here to the current
     * finger position.
     */
    private var lastDownX = 0f
    private var lastDownY = 0f

    private var stimulusColor = "blackOnWhite"
    private var stimulusType = "snellenE"
    /**
     * Resolved from resources in onViewCreated and stay 0 until then.
     */
    private var colorStimulusBlue = 0
    private var colorStimulusBlack = 0
    private var colorStimulusGreen = 0
    private var colorBlack = 0
    private var colorWhite = 0
    private var colorGray = 0

    // Visual acuity-and screen calculation stuff
    private var maxDecimalVisualAcuity = OPTOTYPE_DVA_MAX
    /**
     * Both limits are recomputed from the current distance before each answer is processed.
     */
    private var minDecimalVisualAcuity = OPTOTYPE_DVA_MIN
    /**
     * Recomputed alongside the maximum acuity and multiplied by cumulativeStreakMultiplier to give
     * each step.
     */
    private var baseLogMarIncrement = OPTOTYPE_LOGMAR_INCREMENT
    /**
     * Distance in the same units the face distances use (shown as mm in research mode): it is the
     * threshold for hiding the move-away instructions and the distance used for the limits in
     * resetAlgorithm.
     */
    private var moveAwayDistance = 450f
    /**
     * Defaults used only when the activity or resources supply nothing else.
     */
    private var displayDPI: Float = 300f
    private var displayWidthPx: Int = 1080
    private var displayHeightPx: Int = 1920

    /**
     * Factor for the current answer; the running product in cumulativeStreakMultiplier is what
     * actually scales the step.
     */
    private var streakMultiplier = 1f
    private var cumulativeStreakMultiplier = 1f
    private var streakMultiplierBeforeLastChange = 1f
    /**
     * Signed: negative after a correct answer (smaller logMAR, smaller optotype), positive after a
     * wrong one.
     */
    private var logMarIncrement = baseLogMarIncrement
    /**
     * Decimal and logMAR values are kept in sync; the start of 0.125 decimal is logMAR log10(8),
     * about 0.903.
     */
    private var optotypeDecimalVisualAcuity = OPTOTYPE_DVA_START
    private var logMarVisualAcuity = decimalToLogMar(OPTOTYPE_DVA_START)

    // Crude directional/orientation stuff
    private var currentOrientation = ORIENTATION_RIGHT

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_va_measurement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        researchMode = App.sharedPreferencesManager.isResearchModeEnabled

        // The gesture listener reports directions straight into processSwipe, and both the
        // stimulus and UI colours are cached here for applyInterfaceConfigToUI.
        context?.let { ctx ->
            mDetector = GestureDetectorCompat(ctx, MyGestureListener { input ->
                processSwipe(input)
            })
            view.setOnTouchListener(this)
            colorStimulusBlue = ctx.getColor(R.color.stimulusBlue)
            colorStimulusBlack = ctx.getColor(R.color.stimulusBlackLowContrast)
            colorStimulusGreen = ctx.getColor(R.color.green)
            colorBlack = ctx.getColor(R.color.black)
            colorWhite = ctx.getColor(R.color.white)
            colorGray = ctx.getColor(R.color.darkGray)
        }

        (lifecycleActivity as? VisualAcuityActivity)?.let {
            // Falls back to the previous defaults when the activity returns null.
            displayWidthPx = it.getDisplayWidth() ?: displayWidthPx
            displayHeightPx = it.getDisplayHeight() ?: displayHeightPx
            displayDPI = resources.displayMetrics.xdpi

            // Coarser screens get a larger distance; for example, 280 dpi falls into the third
            // branch and gives 500. The 300 and 350 tiers give the same value.
            moveAwayDistance = when {
                displayDPI <= 200 -> 600f
                displayDPI <= 250 -> 550f
                displayDPI <= 300 -> 500f
                displayDPI <= 350 -> 500f
                else -> 450f
            }

            interfaceConfig = it.getInterfaceConfig()

            // Must follow the DPI and moveAwayDistance assignments, because it computes the acuity
            // limits from them.
            resetAlgorithm()
        }

        // With an empty bundle the field defaults (snellenE, blackOnWhite) stay. With a non-empty
        // bundle lacking the type key, landoltC is used.
        if (!interfaceConfig.isEmpty) {
            stimulusType = interfaceConfig.getString("stimulusType", "landoltC")
            stimulusColor = interfaceConfig.getString("stimulusColor", "blackOnWhite")
        }
        applyInterfaceConfigToUI(color = stimulusColor, type = stimulusType)

        view.findViewById<DistanceMarker>(R.id.dm_current)?.init(ARMS_LENGTH, displayHeightPx)
        view.findViewById<DistanceMarker>(R.id.dm_current)?.show()
        view.findViewById<LinearLayout>(R.id.ll_instructions)?.alpha = 0f
        // The indicator is a square as wide as the display, fully hidden until
        // updateSwipeIndicator animates its scale and alpha.
        view.findViewById<ImageView>(R.id.iv_swipe_indicator)?.let { indicatorView ->
            indicatorView.layoutParams.height = displayWidthPx
            indicatorView.layoutParams.width = displayWidthPx
            indicatorView.requestLayout()
            indicatorView.alpha = 0f
            indicatorView.scaleX = 0f
            indicatorView.scaleY = 0f
        }
        view.findViewById<ImageView>(R.id.iv_success_or_error)?.alpha = 0f
        view.findViewById<Button>(R.id.bt_start_over)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (lifecycleActivity as? VisualAcuityActivity)?.startMeasurementOver()
            }
        })
        // skipSwipe always submits a direction different from the displayed one, so this button
        // counts as a wrong answer.
        view.findViewById<Button>(R.id.bt_cant_see)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                skipSwipe()
            }
        })
        // Colour cycling only works in research mode; otherwise tapping the icon does nothing.
        view.findViewById<ImageView>(R.id.iv_icon_swipe)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (researchMode) toggleStimulusColor()
            }
        })

        (lifecycleActivity as? VisualAcuityActivity)?.let {
            // From here on onFaceDetected receives distances, so optotype scaling depends on the
            // activity calling it.
            it.setShareDistanceInterface(shareDistanceInterface)
            it.engageHighFPS()
        }

        view.findViewById<TextView>(R.id.tv_debug)?.visibility = if (researchMode) View.VISIBLE else View.GONE
    }

    /**
     * ACTION_DOWN stores the origin and grows the indicator, ACTION_MOVE keeps growing it, and any
     * other action shrinks it away. The detector's result is returned, and because onDown returns
     * true the view keeps receiving the rest of the gesture.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        v?.performClick()
        event?.let {
            when(it.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastDownX = it.x
                    lastDownY = it.y
                    updateSwipeIndicator(it)
                }
                MotionEvent.ACTION_MOVE -> {
                    updateSwipeIndicator(it)
                }
                else -> {
                    updateSwipeIndicator(null)
                }
            }

            return mDetector.onTouchEvent(it)
        }
        return true
    }

    /**
     * Each call builds a new animator starting from the view's current alpha and scale, so rapid
     * move events chain smoothly. For example, with a width of 1080 a 270 px drag gives scale
     * 270/540 = 0.5, while a 100 px drag (0.185) is raised to 0.33.
     */
    private fun updateSwipeIndicator(e: MotionEvent?) {
        e?.let { e ->
            val swipeLength = sqrt((e.x - lastDownX).pow(2) + (e.y - lastDownY).pow(2)).let {
                // Indicator scale relative to half the display width, never below 0.33
                max(0.33f, it / (displayWidthPx / 2f))
            }

            requireView().findViewById<ImageView>(R.id.iv_swipe_indicator)?.let {
                swipeIndicatorAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    it,
                    PropertyValuesHolder.ofFloat(View.ALPHA, it.alpha, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, it.scaleX, swipeLength),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, it.scaleY, swipeLength)
                )
                swipeIndicatorAnimator.duration = 200
                swipeIndicatorAnimator.start()
            }
        } ?: run {
            requireView().findViewById<ImageView>(R.id.iv_swipe_indicator)?.let {
                swipeIndicatorAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    it,
                    PropertyValuesHolder.ofFloat(View.ALPHA, it.alpha, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, it.scaleX, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, it.scaleY, 0f)
                )
                swipeIndicatorAnimator.duration = 400
                swipeIndicatorAnimator.removeAllListeners()
                swipeIndicatorAnimator.start()
            }
        }
    }

    /**
     * Fades the instructions in only when none is already running and they are not fully opaque.
     * This matters because it is called on every close-distance update.
     */
    private fun showMoveAway() {
        val instructions = requireView().findViewById<LinearLayout>(R.id.ll_instructions)
        if (instructions != null && !fadeInProgress && instructions.alpha != 1f) {
            moveAwayFader = ObjectAnimator.ofPropertyValuesHolder(
                requireView().findViewById<LinearLayout>(R.id.ll_instructions),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
            )
            moveAwayFader.addListener(fadeListener)
            moveAwayFader.duration = 500
            moveAwayFader.start()
        }
    }

    /**
     * Mirror of showMoveAway, fading the instructions out under the same guards.
     */
    private fun hideMoveAway() {
        val instructions = requireView().findViewById<LinearLayout>(R.id.ll_instructions)
        if (instructions != null && !fadeInProgress && instructions.alpha != 0f) {
            moveAwayFader = ObjectAnimator.ofPropertyValuesHolder(
                requireView().findViewById<LinearLayout>(R.id.ll_instructions),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f),
            )
            moveAwayFader.addListener(fadeListener)
            moveAwayFader.duration = 500
            moveAwayFader.start()
        }
    }

    /**
     * Shared by both faders; cancel clears the flag as end does, so a cancelled fade cannot block
     * later ones.
     */
    private val fadeListener = object: Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator) {
            fadeInProgress = true
        }

        override fun onAnimationEnd(p0: Animator) {
            fadeInProgress = false
        }

        override fun onAnimationCancel(p0: Animator) {
            fadeInProgress = false
        }

        override fun onAnimationRepeat(p0: Animator) {}
    }

    /**
     * The activated state distinguishes success from error on the same view. The animation fades
     * in for 200 ms, then reverses once, so it ends invisible after 400 ms.
     */
    private fun blipSuccessOrError(isSuccess: Boolean) {
        requireView().findViewById<ImageView>(R.id.iv_success_or_error)?.let {
            it.isActivated = isSuccess
            val animator = ObjectAnimator.ofPropertyValuesHolder(
                it,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
            )
            animator.duration = 200
            animator.setRepeatCount(1)
            animator.setRepeatMode(ValueAnimator.REVERSE)
            animator.start()
        }
    }

    /**
     * Shrinks the optotype as acuity rises and grows it with distance. For example, at 0.125
     * decimal the full angle is 0.15°/0.125 = 1.2° and the half-angle 0.6°. At 400 the size is
     * 2·400·tan(0.6°) ≈ 8.38 mm, which is then converted to pixels and applied to both sides.
     */
    private fun scaleOptotype(distanceFromFace: Float) {
        // Half of the angle (in degrees) the optotype subtends: 9 arcmin divided by the decimal acuity
        val sizeOfE = ((9/60f * (1/optotypeDecimalVisualAcuity))) / 2f
        // Optotype size in mm at the given distance
        val dimenMm = when {
            else -> distanceFromFace * 2 * tan(Math.toRadians(sizeOfE.toDouble())).toFloat()
        }

        val valueInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, dimenMm, resources.displayMetrics);

        requireView().findViewById<ImageView>(R.id.iv_optotype)?.let {
            it.layoutParams.height = valueInPixels.toInt()
            it.layoutParams.width = valueInPixels.toInt()
            it.requestLayout()
        }
    }

    /**
     * Draws uniformly from 0 to 3, redrawing while it matches the current orientation if
     * avoidRepeat is set. Rotations are clockwise from the right-facing position: down 90°, left
     * 180°, up 270°.
     */
    private fun orientOptotype(avoidRepeat: Boolean = true) {
        var randomOrientation: Int
        do {
            randomOrientation = ThreadLocalRandom.current().nextInt(0, 4)
        } while (randomOrientation == currentOrientation && avoidRepeat)
        when (randomOrientation) {
            ORIENTATION_RIGHT -> requireView().findViewById<ImageView>(R.id.iv_optotype).setRotation(0f)
            ORIENTATION_DOWN -> requireView().findViewById<ImageView>(R.id.iv_optotype).setRotation(90f)
            ORIENTATION_LEFT -> requireView().findViewById<ImageView>(R.id.iv_optotype).setRotation(180f)
            ORIENTATION_UP -> requireView().findViewById<ImageView>(R.id.iv_optotype).setRotation(270f)
        }
        currentOrientation = randomOrientation
    }

    /**
     * Adding one (wrapping 4 to ORIENTATION_LEFT, 0) always gives a direction other than the
     * current one. For example, DOWN (3) becomes LEFT, and RIGHT (1) becomes UP.
     */
    private fun skipSwipe() {
        val random = currentOrientation + 1
        processSwipe(if (random > 3) ORIENTATION_LEFT else random)
    }

    /**
     * Classifies a fling by its dominant axis and requires more than SWIPE_THRESHOLD pixels along
     * that axis. Screen y grows downward, so a positive diffY is a downward swipe. The onSwipe
     * methods all return false, so onFling reports false even after an answer has been submitted.
     */
    private class MyGestureListener(listener: (Int) -> Unit) : GestureDetector.SimpleOnGestureListener() {
        private val processSwipeCallback = listener

        override fun onFling(event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            try {
                val diffY = event2.y - event1.y
                val diffX = event2.x - event1.x
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD) {
                        if (diffX > 0) {
                            result = onSwipeRight()
                        } else {
                            result = onSwipeLeft()
                        }
                    }
                } else {
                    if (abs(diffY) > SWIPE_THRESHOLD) {
                        if (diffY > 0) {
                            result = onSwipeBottom()
                        } else {
                            result = onSwipeTop()
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return result
        }

        fun onSwipeRight(): Boolean {
            processSwipeCallback(ORIENTATION_RIGHT)
            return false
        }

        fun onSwipeLeft(): Boolean {
            processSwipeCallback(ORIENTATION_LEFT)
            return false
        }

        fun onSwipeTop(): Boolean {
            processSwipeCallback(ORIENTATION_UP)
            return false
        }

        fun onSwipeBottom(): Boolean {
            processSwipeCallback(ORIENTATION_DOWN)
            return false
        }

        /**
         * Returning true here is what makes onTouch return true for ACTION_DOWN, so the view keeps
         * getting the move and up events needed for onFling.
         */
        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        companion object {
            const val SWIPE_THRESHOLD = 100
        }
    }

    private fun processSwipe(swipeDirection: Int) {
        // Recomputed at the current distance before scoring; setMax also refreshes
        // baseLogMarIncrement, which the step at 415 uses.
        setMaxOptotypeDecimalVisualAcuity(currentMeanDistance)
        setMinOptotypeDecimalVisualAcuity(currentMeanDistance)

        val gotItRight = currentOrientation == swipeDirection
        var avoidRepeat = true
        // Correct answers lower logMAR, which raises decimal acuity and shrinks the optotype.
        val sign = if (gotItRight) -1f else 1f

        if (!fakeCallNumbers.contains(callNumber)) {
            // In the scored branch an orientation may repeat after a size change. Only a correct
            // answer without a size change (425) forces a new orientation, and fake calls keep
            // avoidRepeat true.
            avoidRepeat = false
            calls.add(gotItRight)
            // A reversal halves the step and remembers the previous multiplier. Otherwise the step
            // reverts to 1 right after a reversal from the bonus, gets the bonus on the first
            // call, and keeps the bonus for three equal answers while callNumber is below 18. From
            // then on it is 1.
            streakMultiplier = if (streakHasChanged()) {
                streakMultiplierBeforeLastChange = streakMultiplier
                0.5f
            } else {
                if (streakMultiplierBeforeLastChange == STREAK_MULTIPLIER_BONUS) {
                    1f
                } else if (callNumber == 1) {
                    STREAK_MULTIPLIER_BONUS
                } else if (callNumber < LIMIT_NUMBER_OF_CALLS - 6) {
                    getStreakMultiplier()
                } else {
                    1f
                }
            }

            // The running product is clamped to [0.5, 1.1892² ≈ 1.414]. For example, two bonus
            // calls give 1.189 then 1.414 and further bonuses stay there. One reversal gives
            // 0.707; a second would give 0.354, which is raised to 0.5.
            cumulativeStreakMultiplier = min(cumulativeStreakMultiplier * streakMultiplier, STREAK_MULTIPLIER_BONUS.pow(2))
            cumulativeStreakMultiplier = max(0.5f, cumulativeStreakMultiplier)

            logMarIncrement = baseLogMarIncrement * cumulativeStreakMultiplier * sign
            if (gotItRight) {
                // Size only changes after three correct scored answers in a row; fewer leaves the
                // size as it is.
                if (gotLastThreeRight()) {
                    if (consecutiveBadCallsPenalty) {
                        logMarVisualAcuity += (logMarIncrement * 0.5f)
                    } else {
                        logMarVisualAcuity += logMarIncrement
                    }
                    sizeChangeNumber++
                } else {
                    avoidRepeat = true
                }
            } else {
                // Every wrong answer changes size. The penalty triggers on three wrong in a row or
                // on two separate runs of two or more wrong, and then doubles the step from this
                // answer on.
                if (gotLastThreeWrong() || gotTwoWrongTwice()) {
                    consecutiveBadCallsPenalty = true
                }
                if (consecutiveBadCallsPenalty) {
                    logMarVisualAcuity += (logMarIncrement * 2f)
                } else {
                    logMarVisualAcuity += logMarIncrement
                }
                sizeChangeNumber++
            }

            callNumber++

            optotypeDecimalVisualAcuity = when {
                logMarToDecimal(logMarVisualAcuity) > maxDecimalVisualAcuity -> maxDecimalVisualAcuity
                logMarToDecimal(logMarVisualAcuity) < minDecimalVisualAcuity -> minDecimalVisualAcuity
                else -> logMarToDecimal(logMarVisualAcuity)
            }
            logMarVisualAcuity = decimalToLogMar(optotypeDecimalVisualAcuity)

            // Ends after more than 18 size changes or more than 24 calls. Continue hands the
            // current acuity and mean distance to the activity, while the other option restarts
            // via resetAlgorithm.
            if (sizeChangeNumber > LIMIT_SIZE_CHANGES || callNumber > LIMIT_NUMBER_OF_CALLS) {
                StyledDialog(
                    lifecycleActivity,
                    2,
                    {
                        (lifecycleActivity as? VisualAcuityActivity)?.verifyMeasurementAndProceed(optotypeDecimalVisualAcuity, currentMeanDistance)
                    },
                    {
                        resetAlgorithm()
                    },
                    getString(R.string.eye_check_complete_options_title),
                    getText(R.string.eye_check_complete_options_message),
                    getString(R.string.do_continue),
                    getString(R.string.repeat_this_eye),
                    String.empty()
                )
            }
        } else {
            // Fake calls show a larger optotype and are not scored
            optotypeDecimalVisualAcuity = logMarToDecimal(logMarVisualAcuity) / 3f
            callNumber++
        }

        // Feedback and a new orientation follow every answer, fake calls included.
        blipSuccessOrError(gotItRight)
        orientOptotype(avoidRepeat)
        showDebugString()
    }

    /**
     * True only when the two newest answers differ; with fewer than two answers it is false.
     */
    private fun streakHasChanged(): Boolean {
        if (calls.size < 2) {
            return false
        } else {
            return calls[calls.size - 1] != calls[calls.size - 2]
        }
    }

    /**
     * Gives the bonus only when calls holds 3 to 17 entries and its last three agree, whether all
     * right or all wrong. The size check guarantees all three helpers return non-null.
     */
    private fun getStreakMultiplier(): Float {
        if (calls.size > 2 && calls.size < FragmentVAMeasurement.LIMIT_SIZE_CHANGES) {
            if ((currentCall() == lastCall()) && lastCall() == secondToLastCall()) {
                return STREAK_MULTIPLIER_BONUS
            }
        }
        return 1f
    }

    /**
     * Comparing with true makes the null returned for short lists count as no match.
     */
    private fun gotLastThreeRight(): Boolean {
        if (calls.size >= 3 && currentCall() == true && lastCall() == true && secondToLastCall() == true) {
            return true
        }
        return false
    }

    private fun gotLastThreeWrong(): Boolean {
        if (calls.size >= 3 && currentCall() == false && lastCall() == false && secondToLastCall() == false) {
            return true
        }
        return false
    }

    /**
     * Counts runs of wrong answers that reach length two. A run of three or four wrong still
     * counts once, so true needs two runs separated by a correct answer.
     */
    private fun gotTwoWrongTwice(): Boolean {
        var wrongPairs = 0
        var wrongStreak = 0
        for (call in calls) {
            if (!call) {
                wrongStreak += 1
                if (wrongStreak == 2) wrongPairs += 1
            } else {
                wrongStreak = 0
            }
        }
        if (wrongPairs >= 2) {
            return true
        }
        return false
    }

    /**
     * For example, 0.125 gives log10(8) ≈ 0.903 and 1.0 gives 0.
     */
    private fun decimalToLogMar(decimalVisualAcuity: Float): Float {

        // logMAR = log10(1 / decimalVA)
        val logMAR = log10(1 / decimalVisualAcuity)

        return logMAR
    }

    /**
     * Inverse of decimalToLogMar; for example, logMAR 0.3 gives 1/10^0.3 ≈ 0.501.
     */
    private fun logMarToDecimal(logMAR: Float): Float {

        // decimalVA = 1 / 10 ^ logMAR
        val decimalVisualAcuity: Float = 1 / 10.0.pow(logMAR.toDouble()).toFloat()

        return decimalVisualAcuity
    }

    /**
     * Newest answer, or null when no answer is recorded; lastCall and secondToLastCall step one
     * and two entries further back.
     */
    private fun currentCall(): Boolean? {
        if (calls.size < 1) return null
        return calls[calls.size - 1]
    }

    private fun lastCall(): Boolean? {
        if (calls.size < 2) return null
        return calls[calls.size - 2]
    }

    private fun secondToLastCall(): Boolean? {
        if (calls.size < 3) return null
        return calls[calls.size - 3]
    }

    /**
     * Bounds the smallest optotype by the angle one pixel subtends. At 300 dpi a pixel is 25.4/300
     * ≈ 0.0847 mm, and at 500 that is about 0.582 arcmin. This gives 1/0.582·0.7 ≈ 1.20, and the
     * result is never below 1.
     */
    private fun setMaxOptotypeDecimalVisualAcuity(faceDistance: Float) {

        // The smallest optotype is limited by the angle one pixel subtends at the given distance
        val ppiMM: Float = displayDPI / 25.4f;  // one mm in px
        val pxMM = 1f / ppiMM
        val arcSize = pxMM / faceDistance
        // atan gives radians; ·180/PI converts to degrees and ·60 to arcminutes.
        val arcMinutes = (atan(arcSize) * 60 * 180 / PI).toFloat()
        val safetyCeiling = (1f / arcMinutes) * FUDGE_DPI;
        maxDecimalVisualAcuity = max(safetyCeiling, 1f)

        // Base logMAR step follows the maximum acuity, capped at 0.1
        baseLogMarIncrement = linearFit(
            maxDecimalVisualAcuity,
            1f, 2f,
            0.05f, 0.1f
        ).coerceAtMost(0.1f)
    }

    /**
     * Bounds the largest optotype by the display width. For example, 1080 px at 300 dpi is 91.44
     * mm, which spans about 622 arcmin at 500. That gives 9/622·1.3 ≈ 0.019, and the final value
     * is the smaller of this and 0.0675.
     */
    private fun setMinOptotypeDecimalVisualAcuity(faceDistance: Float) {
        // Display width in mm and the angle it subtends at the given distance
        val displayWidthMM = displayWidthPx * (1f / (displayDPI / 25.4))
        val arcMinutes = (atan(displayWidthMM / faceDistance) * 60 * 180 / PI).toFloat()
        minDecimalVisualAcuity = min(9f / arcMinutes * FUDGE_SCREEN_SIZE, OPTOTYPE_DVA_MIN)
    }

    /**
     * The fake flag shown refers to the next call, since callNumber has already been incremented
     * when this runs.
     */
    private fun showDebugString() {
        requireView().findViewById<TextView>(R.id.tv_debug)?.let {
            val debugHelper = String.format(
                Localization.gcl(),
                "Try: %d (fake: %b), change: %d, +/- %1.3f logMAR (x%1.2f),\ndVA: %3.3f = %3.3f logMAR,\nDPI: %3.0f, dVAmax: %3.3f, dVAmin: %3.3f.",
                callNumber, fakeCallNumbers.contains(callNumber),
                sizeChangeNumber, logMarIncrement,
                cumulativeStreakMultiplier, optotypeDecimalVisualAcuity, logMarVisualAcuity,
                displayDPI, maxDecimalVisualAcuity, minDecimalVisualAcuity
            )
            it.text = debugHelper
        }
    }

    /**
     * Limits are computed at moveAwayDistance rather than the measured distance, and they come
     * first so logMarIncrement picks up the fresh base step. Runs from onViewCreated, onResume and
     * the dialog's repeat option.
     */
    private fun resetAlgorithm() {
        setMaxOptotypeDecimalVisualAcuity(moveAwayDistance)
        setMinOptotypeDecimalVisualAcuity(moveAwayDistance)

        calls = ArrayList()
        streakMultiplier = 1f
        cumulativeStreakMultiplier = 1f
        streakMultiplierBeforeLastChange = 1f
        callNumber = 1
        sizeChangeNumber = 1
        consecutiveBadCallsPenalty = false
        logMarIncrement = baseLogMarIncrement
        optotypeDecimalVisualAcuity = OPTOTYPE_DVA_START
        logMarVisualAcuity = decimalToLogMar(optotypeDecimalVisualAcuity)

        showDebugString()
        orientOptotype()
    }

    /**
     * Cycles through the five schemes and wraps from the last to the first. An unrecognised
     * current value has index -1 and so moves to the first entry. The choice is then applied and
     * passed back to the activity.
     */
    private fun toggleStimulusColor() {
        val allStimulusColorsArray = listOf("blueOnBlack", "blackOnBlue", "greenOnBlack", "whiteOnBlack", "blackOnWhite")
        stimulusColor = allStimulusColorsArray[
            if (
                allStimulusColorsArray.indexOf(stimulusColor) + 1 == allStimulusColorsArray.size
            ) {
                0
            } else {
                allStimulusColorsArray.indexOf(stimulusColor) + 1
            }
        ]
        applyInterfaceConfigToUI(color = stimulusColor, type = stimulusType)
        (lifecycleActivity as? VisualAcuityActivity)?.setInterfaceConfig(stimulusColor)
    }

    /**
     * The colour scheme sets the background, the direction-hint image, the text colours and the
     * optotype tint. The two black-stimulus schemes clear the tint so the drawable's own colour
     * shows. An unknown colour or type leaves the current styling in place.
     */
    private fun applyInterfaceConfigToUI(color: String? = "blueOnBlack", type: String? = "landoltC") {
        run {
            when (color) {
                "whiteOnBlack" -> {
                    requireView().findViewById<FrameLayout>(R.id.fl_stimulus_background)?.setBackgroundColor(colorBlack)
                    requireView().findViewById<ImageView>(R.id.iv_swipe_directions)?.setImageResource(R.mipmap.bg_optotype_swipe_directions_white)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setTextColor(colorWhite)
                    requireView().findViewById<Button>(R.id.bt_start_over)?.setTextColor(colorGray)
                    requireView().findViewById<Button>(R.id.bt_cant_see)?.setTextColor(colorGray)
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.setTextColor(colorGray)
                    requireView().findViewById<TextView>(R.id.tv_debug)?.setTextColor(colorGray)
                    requireView().findViewById<ImageView>(R.id.iv_optotype)?.setColorFilter(colorWhite)
                }
                "blueOnBlack" -> {
                    requireView().findViewById<FrameLayout>(R.id.fl_stimulus_background)?.setBackgroundColor(colorBlack)
                    requireView().findViewById<ImageView>(R.id.iv_swipe_directions)?.setImageResource(R.mipmap.bg_optotype_swipe_directions_white)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setTextColor(colorWhite)
                    requireView().findViewById<Button>(R.id.bt_start_over)?.setTextColor(colorGray)
                    requireView().findViewById<Button>(R.id.bt_cant_see)?.setTextColor(colorGray)
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.setTextColor(colorGray)
                    requireView().findViewById<TextView>(R.id.tv_debug)?.setTextColor(colorGray)
                    requireView().findViewById<ImageView>(R.id.iv_optotype)?.setColorFilter(colorStimulusBlue)
                }
                "blackOnBlue" -> {
                    requireView().findViewById<FrameLayout>(R.id.fl_stimulus_background)?.setBackgroundColor(colorStimulusBlue)
                    requireView().findViewById<ImageView>(R.id.iv_swipe_directions)?.setImageResource(R.mipmap.bg_optotype_swipe_directions_white)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setTextColor(colorWhite)
                    requireView().findViewById<Button>(R.id.bt_start_over)?.setTextColor(colorWhite)
                    requireView().findViewById<Button>(R.id.bt_cant_see)?.setTextColor(colorWhite)
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.setTextColor(colorWhite)
                    requireView().findViewById<TextView>(R.id.tv_debug)?.setTextColor(colorBlack)
                    requireView().findViewById<ImageView>(R.id.iv_optotype)?.setColorFilter(null)
                }
                "blackOnWhite" -> {
                    requireView().findViewById<FrameLayout>(R.id.fl_stimulus_background)?.setBackgroundColor(colorWhite)
                    requireView().findViewById<ImageView>(R.id.iv_swipe_directions)?.setImageResource(R.mipmap.bg_optotype_swipe_directions_black)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setTextColor(colorBlack)
                    requireView().findViewById<Button>(R.id.bt_start_over)?.setTextColor(colorBlack)
                    requireView().findViewById<Button>(R.id.bt_cant_see)?.setTextColor(colorBlack)
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.setTextColor(colorGray)
                    requireView().findViewById<TextView>(R.id.tv_debug)?.setTextColor(colorGray)
                    requireView().findViewById<ImageView>(R.id.iv_optotype)?.setColorFilter(null)
                }
                "greenOnBlack" -> {
                    requireView().findViewById<FrameLayout>(R.id.fl_stimulus_background)?.setBackgroundColor(colorBlack)
                    requireView().findViewById<ImageView>(R.id.iv_swipe_directions)?.setImageResource(R.mipmap.bg_optotype_swipe_directions_white)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setTextColor(colorWhite)
                    requireView().findViewById<Button>(R.id.bt_start_over)?.setTextColor(colorGray)
                    requireView().findViewById<Button>(R.id.bt_cant_see)?.setTextColor(colorGray)
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.setTextColor(colorGray)
                    requireView().findViewById<TextView>(R.id.tv_debug)?.setTextColor(colorGray)
                    requireView().findViewById<ImageView>(R.id.iv_optotype)?.setColorFilter(colorStimulusGreen)
                }
                else -> {}
            }
        }
        when (type) {
            "snellenE" -> {
                requireView().findViewById<ImageView>(R.id.iv_optotype)?.setImageResource(R.drawable.svg_optotype_e_bars)
            }
            "landoltC" -> {
                requireView().findViewById<ImageView>(R.id.iv_optotype)?.setImageResource(R.drawable.svg_optotype_c_bars)
            }
        }
    }

    /**
     * Returning to this fragment restarts the staircase, so a measurement is never resumed midway.
     */
    override fun onResume() {
        super.onResume()

        resetAlgorithm();
    }

    // LISTENER CALLBACKS
    private val shareDistanceInterface: VisualAcuityActivity.ShareDistanceInterface = object : VisualAcuityActivity.ShareDistanceInterface {
        override fun onFaceDetected(distance: Float) {
            try {
                currentMeanDistance = meanDistance.pushAndGet(distance)
                scaleOptotype(currentMeanDistance)
                requireView().findViewById<DistanceMarker>(R.id.dm_current)?.move(currentMeanDistance)

                if (researchMode) {
                    requireView().findViewById<DistanceMarker>(R.id.dm_current)?.saySomething(
                        String.format(
                            "dVA: %1\$1.3f, d: %2\$3.0f mm", optotypeDecimalVisualAcuity, currentMeanDistance
                        )
                    )
                }

                if (currentMeanDistance > moveAwayDistance) {
                    requireView().findViewById<DistanceMarker>(R.id.dm_current)?.setMarkerColor(2)
                    hideMoveAway()
                } else {
                    requireView().findViewById<DistanceMarker>(R.id.dm_current)?.setMarkerColor(1)
                    showMoveAway()
                }
            } catch (exception: Exception) {
                Log.e(ARG_TAG, exception.message ?: "Exception on onFaceDetected")
                hideMoveAway()
            }
        }
    }

    fun isConnected() {
    }

    fun isDisconnected() {
    }

    companion object {

        fun newInstance(): FragmentVAMeasurement {
            return FragmentVAMeasurement()
        }

        const val ARG_TAG = "fragmentVAMeasurement"
        /**
         * Start, floor bound and ceiling of the decimal acuity; the floor actually used can be
         * lower, depending on screen width and distance.
         */
        private const val OPTOTYPE_DVA_START = 0.125f
        private const val OPTOTYPE_DVA_MIN = 0.0675f
        private const val OPTOTYPE_DVA_MAX = 1f
        private const val OPTOTYPE_LOGMAR_INCREMENT = 0.1f
        /**
         * Change limit of 18; the call limit allows six more calls than that.
         */
        private const val LIMIT_SIZE_CHANGES = 18
        private const val LIMIT_NUMBER_OF_CALLS = LIMIT_SIZE_CHANGES + 6
        /**
         * Per-answer bonus factor; its square caps cumulativeStreakMultiplier.
         */
        private const val STREAK_MULTIPLIER_BONUS = 1.1892f
        private const val ARMS_LENGTH = 700f

        /**
         * Shared by the gesture listener, skipSwipe and the rotations in orientOptotype; skipSwipe
         * relies on their 0–3 range.
         */
        private const val ORIENTATION_LEFT = 0
        private const val ORIENTATION_RIGHT = 1
        private const val ORIENTATION_UP = 2
        private const val ORIENTATION_DOWN = 3

        // Empirical correction factors for the acuity limits
        private const val FUDGE_DPI: Float = 0.7f
        private const val FUDGE_SCREEN_SIZE = 1.3f
    }

}
