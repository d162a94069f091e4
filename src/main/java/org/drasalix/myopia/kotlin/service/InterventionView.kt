/*
 * Drives a full-screen overlay that warns about a lent device running too long, the daily
 * screen-time limit, twenty-twenty breaks, a face held too close and low ambient light. A caller
 * feeds sensor readings into onUpdateData on each tick. That method picks at most one active
 * intervention by priority and moves it through a step machine (standby, heads-up countdown,
 * pre-dismiss countdown, screen effect), with each step timed from timeStepChanged. UI changes are
 * posted to an inflated layout, which add() attaches to the WindowManager as an application
 * overlay and remove() detaches. updateInterventionConfiguration, onMeanValuesComputed,
 * setScreenSwitched and triggerLendDeviceTimeExceeded only set fields that the next onUpdateData
 * call reads. The window passes touches through to apps below until an enabled dismiss button is
 * shown, and goes back to pass-through on every posted hide.
 */
package org.drasalix.myopia.kotlin.service

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.input.InputManager
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.parse.Parse
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.CountdownView
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.log
import org.drasalix.myopia.kotlin.core.extensions.popOut
import org.drasalix.myopia.kotlin.core.extensions.popUp
import org.drasalix.myopia.java.utils.Localization.secondsSince
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProtectionType

/**
 * Extends View for its context and constants, but the window shows the separately inflated layout.
 * The constructor arguments are consumed by init, which builds the window params, applies the
 * profile and calls add().
 */
class InterventionView(context: Context, windowManager: WindowManager, profile: Profile) :
    View(context) {
    // Intervention status
    companion object {
        /**
         * Value of currentlyHandling when no intervention holds the view. A branch in onUpdateData
         * may claim the view only while currentlyHandling is this value or the branch's own code.
         */
        private const val NOTHING = 0
        const val HIGH_LIGHT_LUX: Int = 30000
        const val MAX_DAY_TIME: Int = 120
        const val INTERVENTION_MAX_DAILY_SCREEN_TIME: Int = 120
        const val INTERVENTION_MIN_LIGHT_LUX: Int = 25
        const val INTERVENTION_MIN_SCREEN_DISTANCE: Int = 275
        /**
         * Intervention codes stored in currentlyHandling and passed to CountdownView.setType for
         * the heads-up countdown.
         */
        const val DISTANCE: Int = 1
        const val LIGHT: Int = 2
        const val DAILY_TIME: Int = 3
        const val LEND_TIME: Int = 4
        const val TWENTY_TWENTY_TIME: Int = 5

        /**
         * Return codes of add(), hide() and the update methods. add() also returns
         * STATUS_ERROR_OTHER when the view is already attached.
         */
        const val STATUS_OK: Int = 1
        const val STATUS_ERROR_OVERLAY_PERMISSION: Int = 2
        const val STATUS_ERROR_OTHER: Int = 3

        // Steps
        private const val STEP_STANDBY = 0
        /**
         * Steps advance in this order. Twenty-twenty and distance jump from heads-up straight to
         * the screen effect, skipping the pre-dismiss step.
         */
        private const val STEP_HEADS_UP_COUNTDOWN = 1
        private const val STEP_PRE_DISMISS_COUNTDOWN = 2
        private const val STEP_SCREEN_EFFECT = 3

        //Durations
        private const val HEADS_UP_SECONDS = 11
        /**
         * HEADS_UP_SECONDS (11) bounds the small countdown and is also the divisor for its
         * progress ring. PRE_DISMISS_SECONDS bounds the full-screen phase in which the dismiss
         * button is shown but disabled.
         */
        private const val PRE_DISMISS_SECONDS = 4
        /**
         * Snooze lengths are in seconds, compared against secondsSince(timeSnoozeStarted). They
         * are divided by 60 for the minutes on the dismiss button, so 60 * 60 shows 60 and 60
         * shows 1.
         */
        private const val SNOOZE_DURATION_LIGHT = 60 * 60
        private const val SNOOZE_DURATION_DAILY_TIME_LIMIT = 60
        private const val SNOOZE_DURATION_LEND_TIME_LIMIT = 60
    }

    // Handle intervention status
    private lateinit var manager: WindowManager
    /**
     * Window alpha used while touches pass through. On Android 12 and later init replaces it with
     * the system maximum, because the platform blocks touches passing through an overlay whose
     * alpha exceeds that value.
     */
    private var maxObscuringOpacityForTouch = 0.8f
    /**
     * Set true in init so that the first onUpdateData call seeds lastTwentyTwentyMin from the
     * incoming screen time instead of 0.
     */
    private var firstTimeSinceInstantiation = false
    private var currentlyHandling = NOTHING
    private var step = STEP_STANDBY
    /**
     * Wall-clock millis at which the current step began; every countdown is measured from it.
     * setScreenSwitched(true) and a switch into TIME protection both reset it.
     */
    private var timeStepChanged: Long = 0
    private var timeSnoozeStarted: Long = 0
    /**
     * Set each tick by the lend, daily and light branches. Those branches are skipped while
     * snoozing, so the value in force when a snooze starts is the one its expiry check uses.
     */
    private var snoozeDuration = 3600

    // Stop showing something when user is not looking at screen
    private var faceLostCounter = 0

    // Daily screen time
    private var screenTimeMin = 0f
    /**
     * Screen time at which the current twenty-twenty window started. Twenty-twenty fires once
     * screenTimeMin exceeds it by 20.
     */
    private var lastTwentyTwentyMin = 0f
    /**
     * Set from mean light by onMeanValuesComputed and cleared by a proximity reading in
     * onUpdateData.
     */
    private var itIsTooDark = false
    private var itsTwentyTwentyTime = false
    /**
     * Set by updateInterventionConfiguration only on a switch into TIME protection, and consumed
     * by the next onUpdateData.
     */
    private var twentyTwentyJustEnabled = false
    private var dailyTimeExceeded = false
    /**
     * Raised by triggerLendDeviceTimeExceeded. In this class only updateInterventionConfiguration
     * clears it, so the lend alert comes back after each snooze expires.
     */
    private var lendDeviceTimeExceeded = false

    // Location
    private var faceTooClose = false
    /**
     * faceTooClose keeps hysteresis between calls. faceSuperClose only picks the icon on the
     * distance screen.
     */
    private var faceSuperClose = false

    // Snoozing
    private var snoozing = false


    // View
    private var shouldBeVisible = false
    /**
     * Both this and shouldBeVisible start false and are set true at the end of init, after add()
     * has posted its setup.
     */
    private var deviceScreenOn = false
    /**
     * The inflated layout that is actually attached to the WindowManager; the widgets below are
     * looked up inside it.
     */
    private lateinit var view: View
    private lateinit var cvCountdown: CountdownView
    private lateinit var rlContainer: RelativeLayout
    private lateinit var llAdvice: LinearLayout
    private lateinit var llCountdown: LinearLayout
    private lateinit var tvCountdownText: TextView
    private lateinit var tvCountdownAction: TextView
    private lateinit var tvAdviceText: TextView
    private lateinit var ivAdviceIcon: ImageView
    private lateinit var btDismiss: AppCompatButton
    /**
     * Window flag sets swapped by enableTouch and disableTouch; both are filled in init.
     */
    private var viewFlagsTouchReceive = 0
    private var viewFlagsTouchPassThrough = 0

    // Layout
    private var viewIsAddedByManager = false
    /**
     * A single LayoutParams instance reused for addView and every updateViewLayout. Its flags
     * field tells enableTouch and disableTouch which touch state is active.
     */
    private lateinit var params: WindowManager.LayoutParams

    //Settings
    private var interventionDistanceMm = INTERVENTION_MIN_SCREEN_DISTANCE.toFloat()
    /**
     * These defaults are overwritten by init and then by the profile.
     */
    private var interventionScreenTimeLimitMin = 120f
    private var protectionType = ProtectionType.NONE
    /**
     * Only used to format the lend alert message.
     */
    private var lendDeviceTimeLimitMinutes = 15f


    /**
     * Countdown pacing comes from secondsSince, not from how often this is called, but the
     * face-lost limit counts calls. Each call does these steps in order: seed the twenty-twenty
     * window, apply the visibility gates, update the derived flags, run at most one intervention
     * branch, then review the snooze.
     */
    fun onUpdateData(
        distanceMm: Float, lightLuxNow: Float,
        screenTime: Float, faceLost: Boolean, proximity: Boolean
    ) {
        // Without this seed the first comparison would be against 0, and twenty-twenty would fire
        // as soon as screen time reached 20.
        if (firstTimeSinceInstantiation) {
            firstTimeSinceInstantiation = false
            lastTwentyTwentyMin = screenTime
        }

        this.screenTimeMin = screenTime

        //Check TwentyTwenty rule enabled in regard to the actual screen time
        if (twentyTwentyJustEnabled) {
            // Switching into TIME protection restarts the twenty-twenty window at the current
            // screen time, so usage before the switch does not count.
            twentyTwentyJustEnabled = false
            lastTwentyTwentyMin = screenTime
            timeStepChanged = System.currentTimeMillis()
        }

        // All UI work and the snooze review run only when the inflated view has a context.
        view.context?.let {
            //Update view & Perform the right actions (if such)
            if (!shouldBeVisible() || !deviceScreenOn) {
                // Hides without resetting step or currentlyHandling, so an intervention resumes
                // from its step when the view becomes eligible again.
                hide(true)
                // Can't imagine an intervention screen that runs for more than 60 seconds
            } else if (faceLost && faceLostCounter++ > 5) {
                // A plain hide keeps the advice and countdown panels as they are and leaves the
                // step untouched.
                hide()
                if (faceLostCounter >= 60) {
                    lastTwentyTwentyMin = this.screenTimeMin
                }
            } else {
                // Face-lost ticks below the limit fall through to here without resetting the
                // counter.
                if (!faceLost) faceLostCounter = 0

                //Update info about daily screen time
                dailyTimeExceeded = this.screenTimeMin >= interventionScreenTimeLimitMin
                // Hysteresis: entering needs a distance below the limit, and leaving needs
                // distance * 0.9 at or above it. With the 275 mm default, 260 sets the flag, 300
                // keeps it (270 < 275) and about 306 clears it. Any distance of 0 or less clears
                // it.
                faceTooClose = distanceMm > 0f && if (faceTooClose) {
                    (distanceMm * 0.9 < interventionDistanceMm)
                } else {
                    distanceMm < interventionDistanceMm
                }
                // Only selects the icon on the distance screen and starts nothing by itself.
                faceSuperClose = distanceMm <= 230f

                //Take the decision of whether the screen is too close or not starting from proximity
                if (proximity) {
                    // A proximity reading suppresses both the distance and the darkness
                    // interventions. itIsTooDark stays false until onMeanValuesComputed sets it
                    // again.
                    faceTooClose = false
                    itIsTooDark = false
                }

                //Decide if it's TwentyTwenty time or not
                if (protectionType == ProtectionType.TIME && currentlyHandling != TWENTY_TWENTY_TIME) {
                    // Skipped while twenty-twenty is already being handled, so the trigger is not
                    // re-armed mid-intervention. Example: a window started at 40.0 with screen
                    // time now 60.0 gives a difference of 20 and sets the flag.
                    if (this.screenTimeMin - lastTwentyTwentyMin >= 20) {
                        App.log("TwentyTwenty triggered $screenTimeMin")
                        itsTwentyTwentyTime = true
                    } else if (this.screenTimeMin < lastTwentyTwentyMin) {
                        lastTwentyTwentyMin = this.screenTimeMin //To prevent inconsistencies after resets of the daily screen time
                    }
                }

                when {
                    //LEND TIME ALERT
                    lendDeviceTimeExceeded
                            &&
                            (currentlyHandling == LEND_TIME || currentlyHandling == NOTHING)
                            &&
                            !snoozing -> {
                        // Branches are tried in order: lend, daily, twenty-twenty, distance,
                        // light. A branch runs only while currentlyHandling is NOTHING or its own
                        // code, so an active intervention is never pre-empted. Once its condition
                        // lapses, every branch fails and the else branch resets. Claiming the view
                        // also sets the snooze length used if this alert is dismissed.
                        currentlyHandling = LEND_TIME
                        snoozeDuration = SNOOZE_DURATION_LEND_TIME_LIMIT
                        when (step) {
                            // STANDBY only records the start time; nothing is drawn until the next
                            // tick.
                            STEP_STANDBY -> {
                                step =
                                    STEP_HEADS_UP_COUNTDOWN
                                timeStepChanged =
                                    System.currentTimeMillis()
                            }

                            STEP_HEADS_UP_COUNTDOWN -> {
                                // Example: if secondsSince reports 4, timeLeft is 11 - 4 = 7,
                                // shown as 7 with the ring at 7 / 11, about 64%.
                                val timeLeft =
                                    HEADS_UP_SECONDS -
                                            secondsSince(
                                                timeStepChanged
                                            )
                                val message =
                                    it.getString(
                                        R.string.warning_max_time,
                                        lendDeviceTimeLimitMinutes.toInt()
                                    )
                                updateCountdown(
                                    message,
                                    timeLeft
                                )
                                // When the heads-up runs out, the pre-dismiss step starts its own
                                // clock.
                                if (timeLeft <= 0) {
                                    step =
                                        STEP_PRE_DISMISS_COUNTDOWN
                                    timeStepChanged =
                                        System.currentTimeMillis()
                                }
                            }

                            STEP_PRE_DISMISS_COUNTDOWN -> {
                                val timeLeft =
                                    PRE_DISMISS_SECONDS -
                                            secondsSince(
                                                timeStepChanged
                                            )
                                val message =
                                    it.getString(
                                        R.string.warning_max_time,
                                        lendDeviceTimeLimitMinutes.toInt()
                                    )
                                // A non-zero countdown shows the dismiss button disabled with the
                                // remaining seconds. A timeLeft that has gone negative also takes
                                // this path.
                                updateFullscreen(message, timeLeft)
                                if (timeLeft <= 0) {
                                    step =
                                        STEP_SCREEN_EFFECT

                                    timeStepChanged =
                                        System.currentTimeMillis()
                                }
                            }

                            STEP_SCREEN_EFFECT -> {
                                val message =
                                    it.getString(
                                        R.string.warning_max_time,
                                        lendDeviceTimeLimitMinutes.toInt()
                                    )
                                // Passing 0 enables the dismiss button and switches the window to
                                // receive touches.
                                updateFullscreen(message, 0)
                                // The listener is registered again on every tick of this step. A
                                // tap hides with reset, starts a snooze of snoozeDuration seconds
                                // and returns to standby. The lend branch is then skipped until
                                // the snooze review clears snoozing.
                                btDismiss.setOnClickListener(
                                    OnClickListener {
                                        hide(true)
                                        setOnClickListener(
                                            null
                                        )
                                        snoozing = true
                                        timeSnoozeStarted =
                                            System.currentTimeMillis()
                                        currentlyHandling =
                                            NOTHING
                                        step = STEP_STANDBY
                                    })
                            }
                        }
                    }

                    //DAILY SCREEN TIME ALERT
                    dailyTimeExceeded && (currentlyHandling == DAILY_TIME || currentlyHandling == NOTHING) && !snoozing -> {
                            // Follows the same step sequence as the lend alert, but with a
                            // 60-second snooze and the configured daily limit in the message.
                            currentlyHandling = DAILY_TIME
                            snoozeDuration = SNOOZE_DURATION_DAILY_TIME_LIMIT
                            when (step) {
                                STEP_STANDBY -> {
                                    step = STEP_HEADS_UP_COUNTDOWN
                                    timeStepChanged = System.currentTimeMillis()
                                }
                                STEP_HEADS_UP_COUNTDOWN -> {
                                    val timeLeft = HEADS_UP_SECONDS - secondsSince(timeStepChanged)
                                    val message = it.getString(
                                        R.string.warning_max_time,
                                        interventionScreenTimeLimitMin.toInt()
                                    )
                                    updateCountdown(message, timeLeft)
                                    if (timeLeft <= 0) {
                                        step = STEP_PRE_DISMISS_COUNTDOWN
                                        timeStepChanged = System.currentTimeMillis()
                                    }
                                }
                                STEP_PRE_DISMISS_COUNTDOWN -> {
                                    val timeLeft = PRE_DISMISS_SECONDS - secondsSince(timeStepChanged)
                                    val message = it.getString(
                                        R.string.warning_max_time,
                                        interventionScreenTimeLimitMin.toInt()
                                    )
                                    updateFullscreen(message, timeLeft)
                                    if (timeLeft <= 0) {
                                        step = STEP_SCREEN_EFFECT
                                        timeStepChanged = System.currentTimeMillis()
                                    }
                                }
                                STEP_SCREEN_EFFECT -> {
                                    val message = it.getString(
                                        R.string.warning_max_time,
                                        interventionScreenTimeLimitMin.toInt()
                                    )
                                    updateFullscreen(message, 0)
                                    // Dismissing starts a 60-second snooze that simply expires;
                                    // only the light snooze is cut short by the daily limit.
                                    btDismiss.setOnClickListener {
                                        hide(true)
                                        setOnClickListener(null)
                                        snoozing = true
                                        timeSnoozeStarted = System.currentTimeMillis()
                                        currentlyHandling = NOTHING
                                        step = STEP_STANDBY
                                    }
                                }
                            }
                        }
                    //TWENTY TWENTY
                    protectionType == ProtectionType.TIME && itsTwentyTwentyTime && (currentlyHandling == TWENTY_TWENTY_TIME || currentlyHandling == NOTHING) && !snoozing -> {
                            // Does not touch snoozeDuration. updateFullscreen gives this
                            // intervention a plain dismiss label instead of a snooze length.
                            currentlyHandling = TWENTY_TWENTY_TIME
                            when (step) {
                                STEP_STANDBY -> {
                                    step =
                                        STEP_HEADS_UP_COUNTDOWN
                                    timeStepChanged =
                                        System.currentTimeMillis()
                                }

                                STEP_HEADS_UP_COUNTDOWN -> {
                                    val timeLeft =
                                        HEADS_UP_SECONDS -
                                                secondsSince(
                                                    timeStepChanged
                                                )
                                    updateCountdown(
                                        it.getString(
                                            R.string.warning_twenty_twenty_time
                                        ),
                                        timeLeft
                                    )
                                    // There is no pre-dismiss phase: the break screen follows the
                                    // heads-up directly.
                                    if (timeLeft <= 0) {
                                        step = STEP_SCREEN_EFFECT
                                        timeStepChanged =
                                            System.currentTimeMillis()
                                    }
                                }

                                STEP_SCREEN_EFFECT -> {
                                    // The break screen counts down from 21. If secondsSince
                                    // reports 5, the message shows 16; at 21 or more the break
                                    // ends by itself.
                                    val duration =
                                        21 - secondsSince(
                                            timeStepChanged
                                        )
                                    val message: String =
                                        it.getString(
                                            R.string.warning_twenty_twenty_time,
                                            duration
                                        )
                                    // Passing 0 keeps the dismiss button enabled for the whole
                                    // break.
                                    updateFullscreen(message, 0)
                                    // Ending the break restarts the twenty-twenty window at the
                                    // current screen time and frees the view for other
                                    // interventions.
                                    if (duration <= 0) {
                                        hide(true)
                                        itsTwentyTwentyTime = false
                                        lastTwentyTwentyMin =
                                            screenTimeMin
                                        currentlyHandling = NOTHING
                                        step = STEP_STANDBY
                                    }
                                    // Dismissing early has the same effect as finishing the break
                                    // and starts no snooze.
                                    btDismiss.setOnClickListener {
                                        hide(true)
                                        itsTwentyTwentyTime = false
                                        lastTwentyTwentyMin = screenTimeMin
                                        currentlyHandling = NOTHING
                                        step = STEP_STANDBY
                                    }
                                }
                            }
                        }
                    //FULL FEATURE --- SCREEN IS TOO CLOSE
                    protectionType == ProtectionType.FULL && faceTooClose && (currentlyHandling == DISTANCE || currentlyHandling == NOTHING) -> {
                            // Not gated by snoozing. It lasts as long as faceTooClose holds and
                            // ends through the else branch once the distance passes the hysteresis
                            // limit.
                            currentlyHandling = DISTANCE
                            when (step) {
                                STEP_STANDBY -> {
                                    step = STEP_HEADS_UP_COUNTDOWN
                                    timeStepChanged = System.currentTimeMillis()
                                }
                                STEP_HEADS_UP_COUNTDOWN -> {
                                    val timeLeft = HEADS_UP_SECONDS - secondsSince(timeStepChanged)
                                    // Integer division by 10 feeds the _cm message. For example,
                                    // 268.9 becomes 268 and then 26.
                                    val message = it.getString(
                                        R.string.warning_face_too_close_cm,
                                        distanceMm.toInt() / 10
                                    )
                                    updateCountdown(message, timeLeft)
                                    if (timeLeft <= 0) {
                                        step = STEP_SCREEN_EFFECT
                                        timeStepChanged = System.currentTimeMillis()
                                    }
                                }
                                STEP_SCREEN_EFFECT -> {
                                    val message = it.getString(
                                        R.string.warning_face_too_close_cm,
                                        distanceMm.toInt() / 10
                                    )
                                    // Passing null hides the dismiss button and does not enable
                                    // touch, so this screen offers no dismiss.
                                    updateFullscreen(message, null)
                                    // At 230 or less the warning icon replaces the advice icon.
                                    if (faceSuperClose) {
                                        ivAdviceIcon.setImageResource(R.mipmap.lunette_warning_circular)
                                    } else {
                                        ivAdviceIcon.setImageResource(R.mipmap.lunette_advice_circular)
                                    }
                                }
                            }
                        }
                    //FULL FEATURE --- AMBIENT LIGHT TOO LOW
                    protectionType == ProtectionType.FULL && itIsTooDark && lightLuxNow <= INTERVENTION_MIN_LIGHT_LUX && (currentlyHandling == LIGHT || currentlyHandling == NOTHING) && !snoozing -> {
                            // Needs both the mean light (itIsTooDark) and the current reading to
                            // be at or below 25 lux, so one dark sample alone does not start it.
                            // Dismissing this alert snoozes for one hour.
                            currentlyHandling = LIGHT
                            snoozeDuration =
                                SNOOZE_DURATION_LIGHT
                            when (step) {
                                STEP_STANDBY -> {
                                    step = STEP_HEADS_UP_COUNTDOWN
                                    timeStepChanged = System.currentTimeMillis()
                                }
                                STEP_HEADS_UP_COUNTDOWN -> {
                                    val timeLeft = HEADS_UP_SECONDS - secondsSince(timeStepChanged)
                                    val message = it.getString(
                                        R.string.warning_ambient_light_low,
                                        lightLuxNow.toInt()
                                    )
                                    updateCountdown(message, timeLeft)
                                    if (timeLeft <= 0) {
                                        step = STEP_PRE_DISMISS_COUNTDOWN
                                        timeStepChanged = System.currentTimeMillis()
                                    }
                                }
                                STEP_PRE_DISMISS_COUNTDOWN -> {
                                    val timeLeft = PRE_DISMISS_SECONDS - secondsSince(timeStepChanged)
                                    val message = it.getString(
                                        R.string.warning_ambient_light_low,
                                        lightLuxNow.toInt()
                                    )
                                    updateFullscreen(message, timeLeft)
                                    if (timeLeft <= 0) {
                                        step = STEP_SCREEN_EFFECT
                                        timeStepChanged = System.currentTimeMillis()
                                    }
                                }
                                STEP_SCREEN_EFFECT -> {
                                    val message = it.getString(
                                        R.string.warning_ambient_light_low,
                                        lightLuxNow.toInt()
                                    )
                                    updateFullscreen(message, 0)
                                    // The one-hour snooze started here is ended early by the
                                    // snooze review once the daily limit is exceeded.
                                    btDismiss.setOnClickListener(
                                        OnClickListener {
                                            hide(true)
                                            setOnClickListener(
                                                null
                                            )
                                            snoozing = true
                                            timeSnoozeStarted =
                                                System.currentTimeMillis()
                                            currentlyHandling = NOTHING
                                            step = STEP_STANDBY
                                        })
                                }
                            }
                        }
                    //FULL FEATURE --- NOTHING TO SHOW --- CLEAN UP
                    else -> {
                        // Reached whenever no branch claims the view, including when the active
                        // intervention's condition lapsed or it is snoozed. The next intervention
                        // starts again from standby.
                        this.step = STEP_STANDBY
                        this.currentlyHandling = NOTHING
                        hide(true)
                    }
                }
            }
            //Check if current snooze is still valid
            if (snoozing) {
                // Runs on every tick that has a context, even when the view was hidden above.
                // Example: a light snooze started 3000 s ago leaves 3600 - 3000 = 600 and
                // continues.
                if (snoozeDuration - secondsSince(timeSnoozeStarted) <= 0) {
                    snoozing = false
                }
                //Reset Snooze if user is using the device and Daily Time Limit was Exceeded
                if (snoozeDuration == SNOOZE_DURATION_LIGHT && dailyTimeExceeded) {
                    // The daily branch needs !snoozing. Clearing the snooze here lets that branch
                    // run on the next tick instead of after up to an hour.
                    snoozing = false
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    //Public
    fun add(): Int {
        // Attaches the overlay at most once until remove(). Returns STATUS_OK,
        // STATUS_ERROR_OVERLAY_PERMISSION without draw-over-apps permission, or STATUS_ERROR_OTHER
        // when already attached. Called by init and, when not attached, by the update methods.
        App.log("InterventionView add()")
        if (!viewIsAddedByManager) {
            if (Settings.canDrawOverlays(Parse.getApplicationContext())) {
                // The window is added with alpha 0 and pass-through flags, so it is invisible and
                // does not block input until the posted block runs.
                manager.addView(view, params)
                viewIsAddedByManager = true
                // After the window is added, this posted block raises the alpha to the
                // touch-obscuring maximum and hides the view and its countdown panel.
                view.post(Runnable {
                    try {
                        params.alpha = maxObscuringOpacityForTouch
                        manager.updateViewLayout(view, params)

                        view.hide()
                        llCountdown.hide()
                        rlContainer.isEnabled = false

                    } catch (e: Exception) {
                        App.log("Error while calling add() in InterventionView:${e.message}")
                    }
                })

                Utils.Log("InterventionView added to manager")
                return STATUS_OK
            } else return STATUS_ERROR_OVERLAY_PERMISSION
        }
        return STATUS_ERROR_OTHER
    }

    /**
     * Hides without resetting the panels.
     */
    fun hide(): Int {
        return hide(false)
    }

    /**
     * Returns STATUS_OK at once when the view is already GONE, skipping the posted work. Otherwise
     * it posts the hide if attached, or returns STATUS_ERROR_OTHER if not.
     */
    fun hide(reset: Boolean) : Int{
        if (view.visibility == View.GONE) {
            return STATUS_OK
        }
        return if (viewIsAddedByManager) {
            view.post({
                // With reset, the container is disabled and both panels are hidden; without it
                // they keep their contents.
                if (reset) {
                    rlContainer.isEnabled = false
                    llAdvice.hide()
                    llCountdown.hide()
                }
                // Every posted hide returns the window to pass-through touches.
                disableTouch()
                view.hide()
            })
            STATUS_OK
        } else STATUS_ERROR_OTHER
    }

    fun remove() {
        App.log("InterventionView remove()")
        // Clearing the flag lets add() attach the view again later.
        if (viewIsAddedByManager) {
            manager.removeView(view)
            viewIsAddedByManager = false
        }
    }

    //-----------------------------------------------------------------------------------------
    //Private
    private fun updateFullscreen(text: String, countdown: Int?) : Int {
        // Shows the advice panel, and the countdown argument sets the dismiss button state. Null
        // hides it, 0 enables it and turns on touch, and any other value shows it disabled with
        // that number. When not attached, it calls add() instead, draws nothing this tick and
        // returns add()'s status.
        return if (viewIsAddedByManager) {
            view.post(Runnable {
                rlContainer.isEnabled = true
                llCountdown.popOut()
                llAdvice.show()
                tvAdviceText.text = text
                if (countdown == null) {
                    updateDismissButton(false, View.GONE)
                } else if (countdown == 0) {
                    // Twenty-twenty gets a plain label. Other interventions show the snooze in
                    // minutes, for example 3600 / 60 = 60.
                    btDismiss.text = if (currentlyHandling == TWENTY_TWENTY_TIME) context.getString(R.string.dismiss) else context.getString(
                        R.string.dismiss_for,
                        snoozeDuration / 60
                    )
                    updateDismissButton(true, View.VISIBLE)
                    enableTouch()
                } else {
                    btDismiss.text = context.getString(
                        R.string.dismiss_for_countdown,
                        snoozeDuration / 60,
                        countdown
                    )
                    updateDismissButton(false, View.VISIBLE)
                }
                // The visibility gate is read when the posted block runs, so the view is only made
                // visible if shouldBeVisible() still holds at that time.
                if (shouldBeVisible()) {
                    view.visibility = VISIBLE
                }
            })
            STATUS_OK
        } else {
            add()
        }
    }

    private fun updateCountdown(text: String, countdown: Int): Int {
        // Shows the small countdown panel instead of the advice panel, keeps the container
        // disabled and removes the dismiss button. Only the first line of the text is used. Ring
        // example: a countdown of 5 gives 5 / 11 * 100, about 45.5%. Like updateFullscreen, it
        // falls back to add() when not attached.
        return if (viewIsAddedByManager) {
            view.post(Runnable {
                rlContainer.isEnabled = false
                llAdvice.hide()
                // popUp runs only when the panel is not yet visible, so it fires once per heads-up
                // rather than on every tick.
                if (llCountdown.visibility != VISIBLE) {
                    llCountdown.popUp()
                }
                updateDismissButton(false, View.GONE)
                val textSplitted = text.split("\n")
                tvCountdownText.text = textSplitted[0]
                tvCountdownAction.text = countdown.toString()
                cvCountdown.setPercentage(countdown / HEADS_UP_SECONDS.toFloat() * 100)
                cvCountdown.setType(currentlyHandling)
                if (shouldBeVisible()) {
                    view.visibility = VISIBLE
                }
            })
            STATUS_OK
        } else {
            add()
        }
    }

    /**
     * Disabled buttons are drawn gray and enabled ones white. Visibility is set separately, so a
     * disabled button can still show its countdown text.
     */
    private fun updateDismissButton(enabled: Boolean, visibility: Int) {
        btDismiss.let {
            if (enabled) {
                it.setTextColor(it.context.getColor(R.color.white))
            } else {
                it.setTextColor(it.context.getColor(R.color.gray))
            }
            it.isEnabled = enabled
            it.visibility = visibility
        }
    }

    private fun enableTouch() {
        // The receive flags drop NOT_TOUCHABLE and NOT_FOCUSABLE, so the full-screen window takes
        // every touch, and alpha 1.0 is allowed because nothing passes through. The flag
        // comparison skips redundant layout updates.
        if (params.flags != viewFlagsTouchReceive) {
            try {
                view.post {
                    params.flags = viewFlagsTouchReceive
                    params.alpha = 1.0f
                    manager.updateViewLayout(view, params)
                }
            } catch (e: Exception) {
                App.log("Error while enabling touch in InterventionView: ${e.message}")
            }
        }
    }

    private fun disableTouch() {
        // Acts only while receiving. It restores the pass-through flags together with the capped
        // alpha the platform requires for touches to pass through an overlay.
        if (params.flags == viewFlagsTouchReceive) {
            try {
                view.post {
                    params.flags = viewFlagsTouchPassThrough
                    params.alpha = maxObscuringOpacityForTouch
                    manager.updateViewLayout(view, params)
                }
            } catch (e: Exception) {
                App.log("Error while disabling touch in InterventionView: ${e.message}")
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    //Window Locations
    fun setShouldBeVisible(visible: Boolean) {
        // Clearing visibility hides at once with reset. Setting it only takes effect at the next
        // update that shows the view.
        this.shouldBeVisible = visible
        if (!shouldBeVisible) {
            hide(true)
        }
    }

    /**
     * Also false when protection is NONE or any type other than FULL and TIME, which makes
     * onUpdateData hide the overlay on every tick.
     */
    private fun shouldBeVisible(): Boolean {
        return shouldBeVisible && (protectionType == ProtectionType.FULL || protectionType == ProtectionType.TIME)
    }

    //-----------------------------------------------------------------------------------------
    //Settings
    fun updateInterventionConfiguration(profile: Profile) {
        // protectionType changes only when the profile has a protection set.
        // twentyTwentyJustEnabled is true only on a change into TIME, not when TIME is applied
        // again.
        profile.protection?.let {
            twentyTwentyJustEnabled =
                protectionType != ProtectionType.TIME && profile.protectionType == ProtectionType.TIME
            protectionType = profile.protectionType

            App.log("updateInterventionConfiguration(), 2020 enabled: $twentyTwentyJustEnabled")
        }
        try {
            // If a read throws, the previous limits stay, though the screen-time limit may already
            // be updated when the distance read fails.
            interventionScreenTimeLimitMin = profile.dailyScreenTimeLimit.toFloat()
            interventionDistanceMm = profile.interventionMinDistance.toFloat()

            App.log("InterventionView limits updated for ${profile.getNameOrAlias("")} - screen time: $interventionScreenTimeLimitMin distance: $interventionDistanceMm")
        } catch (e: Exception) {
            App.log("InterventionView get profile configuration exception: ${e.message}")
        }
        // Every configuration update also ends a lend alert.
        lendDeviceTimeExceeded = false
    }

    fun onMeanValuesComputed(meanLight: Float) {
        // Mean light of 25 lux or less marks darkness; the light branch also checks the
        // instantaneous reading.
        itIsTooDark = meanLight <= INTERVENTION_MIN_LIGHT_LUX
    }

    fun setScreenSwitched(screenOn: Boolean) {
        // Without a duration the off time counts as 0, so this path never resets the twenty-twenty
        // window.
        setScreenSwitched(screenOn, 0)
    }

    fun setScreenSwitched(screenOn: Boolean, secondsScreenWasOff: Int) {
        Utils.Log("screenSwitched() $screenOn seconds was off: $secondsScreenWasOff")
        deviceScreenOn = screenOn
        if (screenOn) {
            // Restarting the step clock makes an interrupted countdown start from its full length
            // when the screen comes back.
            timeStepChanged = System.currentTimeMillis()
            //Check if Twenty-Twenty-Twenty Rule should be reset due to long time passed
            if (secondsScreenWasOff >= 60) {
                // An off period of 60 seconds or more counts as a break: the twenty-twenty window
                // restarts and a pending trigger is dropped.
                lastTwentyTwentyMin = this.screenTimeMin
                itsTwentyTwentyTime = false
            }
        } else {
            // Screen off hides with reset, and deviceScreenOn false keeps onUpdateData hiding
            // until the screen is on again.
            hide(true)
        }
    }

    fun triggerLendDeviceTimeExceeded(timeLimitMinutes: Int) {
        // The limit is only used in the message. The alert starts on the next onUpdateData unless
        // another intervention holds the view or a snooze is running.
        lendDeviceTimeLimitMinutes = timeLimitMinutes.toFloat()
        lendDeviceTimeExceeded = true
    }

    //-----------------------------------------------------------------------------------------
    //Initializer
    init {
        // Runs after the property initializers, so the values set here override theirs. The order
        // below matters because updateInterventionConfiguration and add() need params and the
        // widgets to exist.
        manager = windowManager
        maxObscuringOpacityForTouch = 0.8f
        //Main values init
        firstTimeSinceInstantiation = true

        //Handles countdown leftTime and snooze duration
        timeStepChanged = System.currentTimeMillis()
        // Both clocks start at construction, so the first secondsSince calls measure from here.
        timeSnoozeStarted = System.currentTimeMillis()
        snoozeDuration = 60 * 60 // 1 hour is the default value for snooze

        //View Components init
        view = LayoutInflater.from(context.applicationContext)
            .inflate(R.layout.layout_intervention_view, null, false)
        // All widget lookups come from the inflated layout, which has no parent until add() passes
        // it to the WindowManager.
        cvCountdown = view.findViewById(R.id.cv_countdown)
        rlContainer = view.findViewById(R.id.rl_view_container)
        llAdvice = view.findViewById(R.id.ll_advice_container)
        llCountdown = view.findViewById(R.id.ll_countdown_container)
        tvCountdownText = view.findViewById(R.id.tv_countdown_text)
        tvCountdownAction = view.findViewById(R.id.tv_countdown_action)
        tvAdviceText = view.findViewById(R.id.tv_advice)
        ivAdviceIcon = view.findViewById(R.id.iv_advice)
        btDismiss = view.findViewById(R.id.bt_dismiss)

        //Init touch events status
        viewFlagsTouchReceive = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        // The flags are distinct bits, so + gives the same mask as or. Pass-through adds
        // NOT_FOCUSABLE, NOT_TOUCH_MODAL and NOT_TOUCHABLE, which lets input reach the apps below.
        viewFlagsTouchPassThrough =
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED + WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE + WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL + WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE


        // Android 12 and later report the maximum alpha at which touches may pass through an
        // overlay; older versions keep 0.8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val inputManager: InputManager =
                context.getSystemService(Context.INPUT_SERVICE) as InputManager
            maxObscuringOpacityForTouch = inputManager.maximumObscuringOpacityForTouch
        }

        //Set layout parameters init
        params = WindowManager.LayoutParams()
        // An application overlay needs the draw-over-apps permission that add() checks.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        // Starts in pass-through, so a freshly added window that is not yet visible never blocks
        // input.
        params.flags = viewFlagsTouchPassThrough
        params.width = ViewGroup.LayoutParams.FILL_PARENT
        params.height = ViewGroup.LayoutParams.FILL_PARENT
        params.gravity = Gravity.BOTTOM or Gravity.START
        params.format = PixelFormat.OPAQUE
        // Alpha 0 keeps the window invisible until add()'s posted block raises it.
        params.alpha = 0f
        params.windowAnimations = android.R.style.Animation_Activity

        // protectionType starts as NONE, so updateInterventionConfiguration sees a change into
        // TIME when the profile uses TIME and arms twentyTwentyJustEnabled.
        this.interventionDistanceMm = INTERVENTION_MIN_SCREEN_DISTANCE.toFloat()
        this.interventionScreenTimeLimitMin = INTERVENTION_MAX_DAILY_SCREEN_TIME.toFloat()
        this.protectionType = ProtectionType.NONE
        lendDeviceTimeLimitMinutes = 15f

        // Update Intervention Configuration
        updateInterventionConfiguration(profile)

        //Add View and prepare it
        add()

        // Set after add(), which only posts work, so the first onUpdateData call can show the
        // view.
        shouldBeVisible = true
        deviceScreenOn = true
    }
}
