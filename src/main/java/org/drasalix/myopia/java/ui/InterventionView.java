/*
 * Shows a full-screen overlay window that warns the user when screen time, a lend-device limit, a
 * twenty-twenty break, face distance or low light calls for an intervention. A caller adds the
 * view to the WindowManager once and then feeds readings to onUpdateData on each tick. That method
 * picks one intervention by a fixed priority and walks it through a heads-up countdown, an
 * optional pre-dismiss countdown and the screen effect, drawing each stage through update. hide,
 * setScreenSwitched, setShouldBeVisible and the configuration methods change the shared flags
 * those ticks read. The step and snooze duration are static, so every instance shares them.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.Parse;

import org.drasalix.myopia.R;
import org.drasalix.myopia.java.utils.Localization;
import org.drasalix.myopia.java.utils.Utils;
import org.drasalix.myopia.kotlin.core.App;
import org.drasalix.myopia.kotlin.domain.models.Profile;
import org.drasalix.myopia.kotlin.domain.models.ProtectionType;

/**
 * Overlay view that shows the interventions (face too close, low light, screen time limits,
 * twenty-twenty breaks) on top of the other apps.
 */
public class InterventionView extends View {
    public static final int MAX_DAY_TIME = 120;
    public static final int INTERVENTION_MAX_DAILY_SCREEN_TIME = 120;
    public static final int INTERVENTION_MIN_LIGHT_LUX = 10;
    /**
     * Millimetres: the default for interventionDistanceMm until a profile supplies its own minimum
     * distance.
     */
    public static final int INTERVENTION_MIN_SCREEN_DISTANCE = 275;
    public static final int HIGH_LIGHT_LUX = 30000;

    //View status
    public static final int STATUS_OK = 1;
    /**
     * Returned by add, and by update when it falls back to add, when the app may not draw
     * overlays.
     */
    public static final int STATUS_ERROR_OVERLAY_PERMISSION = 2;
    public static final int STATUS_ERROR_OTHER = 3;

    //CurrentAlarm
    public static final int DISTANCE = 1;
    /**
     * These alarm ids are stored in currentlyHandling and passed to the countdown view as its
     * type.
     */
    public static final int LIGHT = 2;
    public static final int DAILY_TIME = 3;
    public static final int LEND_TIME = 4;
    public static final int TWENTY_TWENTY_TIME = 5;
    /**
     * Both countdowns are in seconds: 20 for the heads-up, then 4 before the dismiss button
     * unlocks.
     */
    private final static int HEADS_UP_SECONDS = 20;
    private final static int PRE_DISMISS_SECONDS = 4;
    /**
     * Snooze lengths are in seconds; the dismiss label divides them by 60, so light shows 60
     * minutes and the time limits show 1 minute.
     */
    private final static int SNOOZE_DURATION_LIGHT = 60 * 60;
    private final static int SNOOZE_DURATION_DAILY_TIME_LIMIT = 60;
    private final static int SNOOZE_DURATION_LEND_TIME_LIMIT = 60;
    /**
     * Stage ids for the per-intervention state machine, and NOTHING also means no intervention in
     * currentlyHandling.
     */
    private final static int NOTHING = 0;
    private final static int STEP_HEADS_UP_COUNTDOWN = 1;
    private final static int STEP_PRE_DISMISS_COUNTDOWN = 2;
    private final static int STEP_SCREEN_EFFECT = 3;
    /**
     * Static, so the current stage and snooze length are shared by all instances rather than kept
     * per view.
     */
    private static int step = NOTHING;
    private static int snoozeDuration = SNOOZE_DURATION_LIGHT;
    /**
     * The two window flag sets are swapped by enableTouch and disableTouch; comparing params.flags
     * with them tells which one is active.
     */
    private final int viewFlagsTouchReceive;
    private final int viewFlagsTouchPassThrough;

    private final String str_timeExceeded;
    private final String str_faceTooClose;
    private final String str_lowLight;
    private final String str_twentyTwenty;
    private final String str_dismiss;
    private final String str_dismissFor;
    private final String str_dismissForCountdown;

    private final View view;
    private final ImageView iv_advice;
    private final LinearLayout ll_advice_container;
    private final LinearLayout ll_dismiss;
    private final TextView tv_advice;
    private final TextView tv_dismiss;
    private final CountdownView cv_countdown;
    private final RelativeLayout rl_screen_effect;

    private final WindowManager.LayoutParams params;
    private final WindowManager manager;

    private boolean viewIsAddedByManager = false;
    /**
     * Readings derived on each onUpdateData call; snoozing blocks the dismissible interventions
     * until the snooze runs out.
     */
    boolean faceTooClose = false, faceSuperClose = false,
            dailyTimeExceeded = false, itIsTooDark = false, snoozing = false;
    /**
     * Counts consecutive ticks with no face, so a brief loss does not hide the overlay at once.
     */
    int faceLostCounter = 0;
    //screen time
    float screenTimeMin = 0;
    /**
     * Locks onto one intervention; other branches only start once this is back to NOTHING.
     */
    private int currentlyHandling = NOTHING;
    /**
     * Start of the current stage, from which the countdowns are computed; also reset when the
     * screen turns on.
     */
    private long timeStepChanged = System.currentTimeMillis();
    private long timeSnoozeStarted = System.currentTimeMillis();
    private boolean firstTimeSinceInstantiation = true;
    /**
     * Set by setShouldBeVisible; shouldBeVisible() also requires FULL or TIME protection.
     */
    private boolean shouldBeVisible = true;
    private boolean deviceScreenOn = true;

    private float interventionDistanceMm = INTERVENTION_MIN_SCREEN_DISTANCE;
    private float interventionScreenTimeLimitMin = INTERVENTION_MAX_DAILY_SCREEN_TIME;
    /**
     * Raised once 20 minutes of screen time pass since lastTwentyTwentyMin, lowered when the break
     * ends or is dismissed.
     */
    private boolean itsTwentyTwentyTime = false;
    /**
     * Set when the profile switches into TIME protection, so the next tick re-baselines the
     * twenty-twenty timer instead of firing at once.
     */
    private boolean twentyTwentyJustEnabled = false;
    private float lastTwentyTwentyMin = 0;
    /**
     * Starts at 50 lux and drops to INTERVENTION_MIN_LIGHT_LUX on the first hour change.
     */
    private float interventionLightLux = 50;
    /**
     * -1 so the first onHourOfDayChanged call always counts as a new hour.
     */
    private int hourOfDay = -1;
    private ProtectionType protectionType = ProtectionType.NONE;
    private boolean lendDeviceTimeExceeded = false;
    /**
     * Minutes shown in the lend-device message; reset to 15 by cancelLendDeviceTimeExceeded.
     */
    private float lendDeviceTimeLimitMinutes = 15;

    /**
     * Builds window params, inflates the layout, caches strings, applies the profile and, when a
     * manager is given, adds the view once; a null manager makes every drawing method a no-op.
     */
    public InterventionView(Context context, WindowManager manager, Profile profile) {
        super(context);
        this.manager = manager;

        viewFlagsTouchReceive = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // Pass-through is the starting mode: the overlay cannot take focus or touches, so apps
        // underneath stay usable until a dismiss button has to be clickable.
        viewFlagsTouchPassThrough = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        int displayFlag;

        // From Android O, overlay windows from apps must use TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            displayFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            displayFlag = WindowManager.LayoutParams.TYPE_PHONE; //deprecated: Use TYPE_APPLICATION_OVERLAY

        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        params = new WindowManager.LayoutParams();
        params.flags = viewFlagsTouchPassThrough;
        params.gravity = Gravity.START | Gravity.BOTTOM;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.RGBA_8888;
        params.type = displayFlag;
        // Added fully transparent; add() raises alpha only after the view is hidden, so it does
        // not flash on screen.
        params.alpha = 0;

        view = inflater.inflate(R.layout.layout_intervention_view, null, false);

        rl_screen_effect = view.findViewById(R.id.fl_screen_effect);
        // The screen effect stays disabled until a STEP_SCREEN_EFFECT update turns it on.
        rl_screen_effect.setEnabled(false);
        ll_advice_container = view.findViewById(R.id.ll_advice_container);
        tv_advice = view.findViewById(org.drasalix.R.id.tv_advice);
        iv_advice = view.findViewById(R.id.iv_advice);
        ll_dismiss = view.findViewById(R.id.ll_dismiss);
        tv_dismiss = view.findViewById(R.id.tv_dismiss);
        cv_countdown = view.findViewById(R.id.cv_countdown);
        params.windowAnimations = android.R.style.Animation_Activity;

        str_timeExceeded = context.getString(R.string.warning_max_time);
        str_faceTooClose = context.getString(R.string.warning_face_too_close_cm);
        str_lowLight = context.getString(R.string.warning_ambient_light_low);
        str_twentyTwenty = context.getString(R.string.warning_twenty_twenty_time);
        str_dismiss = context.getString(R.string.dismiss);
        str_dismissFor = context.getString(R.string.dismiss_for);
        str_dismissForCountdown = context.getString(R.string.dismiss_for_countdown);

        // Runs before add() so protectionType and the limits are set before the first tick.
        updateInterventionConfiguration(profile);

        //Add to WindowManager (just one time since this view was instantiated)
        if (manager != null)
            add();
    }

    /**
     * Expected to be called repeatedly as a tick: each call advances at most one stage of the
     * chosen intervention, and the elapsed time since timeStepChanged drives the countdowns.
     */
    public void onUpdateData(float distanceMM, float lightAll, float timeScreenMin, boolean faceLost) {
        // On the first tick the baseline is the current screen time, so existing usage does not
        // trigger a twenty-twenty break at once.
        if (firstTimeSinceInstantiation) {
            firstTimeSinceInstantiation = false;
            lastTwentyTwentyMin = timeScreenMin; //Avoid dismiss countdown
        }

        int seconds;
        screenTimeMin = timeScreenMin;
        // Consumes the flag set by updateInterventionConfiguration and restarts the stage clock
        // along with the baseline.
        if (twentyTwentyJustEnabled) {
            twentyTwentyJustEnabled = false;
            lastTwentyTwentyMin = timeScreenMin; //Avoid dismiss countdown
            timeStepChanged = System.currentTimeMillis();
        }


        // With faceLost, the post-increment test hides only from the seventh consecutive lost tick
        // (counter values 0 to 5 pass); until then the tick is processed with the given distance.
        if (shouldBeVisible() && deviceScreenOn && manager != null) {
            //Handle
            //Hide immediatelly only if it is not temporary loss of face
            if (faceLost && faceLostCounter++ > 5) {
                hide();
            } else {
                // Only a tick with a face resets the counter, so lost ticks accumulate.
                if (!faceLost)
                    faceLostCounter = 0;
                dailyTimeExceeded = (screenTimeMin >= interventionScreenTimeLimitMin);
                // Hysteresis on distance: with a 275 mm limit the warning starts below 275 mm but
                // only clears at about 305.6 mm, since 305.6 times 0.90 reaches 275.
                if (distanceMM <= 0)
                    faceTooClose = false; //Ignore 0 distance
                else if (faceTooClose) //give 10 per cent margin
                    faceTooClose = (distanceMM * 0.90 < interventionDistanceMm);
                else
                    faceTooClose = distanceMM < interventionDistanceMm;
                faceSuperClose = distanceMM <= 230;

                //Twenty Twenty time
                if (protectionType == ProtectionType.TIME) {
                    // The twenty-twenty trigger is not re-evaluated while a break is in progress.
                    if (currentlyHandling != TWENTY_TWENTY_TIME) {
                        // Example: baseline 40.0 and screen time 60.2 gives 20.2 minutes, which
                        // raises the break flag.
                        float screenTimeSincelastTime = screenTimeMin - lastTwentyTwentyMin;
                        if (screenTimeSincelastTime >= 20) {
                            Utils.Log("TwentyTwenty triggered " + screenTimeMin);
                            itsTwentyTwentyTime = true;
                        } else if (screenTimeMin < lastTwentyTwentyMin) {
                            // Screen time dropped below the baseline, so the counter was reset;
                            // re-baseline to keep the difference non-negative.
                            lastTwentyTwentyMin = screenTimeMin;
                        }
                    }
                }

                //Lend Device Time Exceeded
                if (lendDeviceTimeExceeded && (currentlyHandling == LEND_TIME || currentlyHandling == NOTHING) && !snoozing) {
                    // Branch order sets priority: lend time, daily limit, twenty-twenty, distance,
                    // then light; an intervention already under way is not taken over until its
                    // branch stops matching and the final else resets currentlyHandling.
                    currentlyHandling = LEND_TIME;
                    snoozeDuration = SNOOZE_DURATION_LEND_TIME_LIMIT;

                    // The NOTHING case only starts the clock, so the heads-up countdown is first
                    // drawn on the next tick.
                    switch (step) {
                        case NOTHING:
                            step = STEP_HEADS_UP_COUNTDOWN;
                            timeStepChanged = System.currentTimeMillis();
                            break;
                        case STEP_HEADS_UP_COUNTDOWN: //Show Countdown
                            // Example: 7 seconds after the stage started gives 13 seconds left,
                            // drawn as 65% by update.
                            seconds = HEADS_UP_SECONDS - Localization.secondsSince(timeStepChanged);
                            update(null, null, seconds, STEP_HEADS_UP_COUNTDOWN);
                            if (seconds <= 0) {
                                step = STEP_PRE_DISMISS_COUNTDOWN;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_PRE_DISMISS_COUNTDOWN:
                            seconds = PRE_DISMISS_SECONDS - Localization.secondsSince(timeStepChanged);
                            // The UI is told STEP_SCREEN_EFFECT with a positive dismiss countdown,
                            // which shows the advice and a disabled dismiss button; the internal
                            // step stays PRE_DISMISS until the 4 seconds pass.
                            update(String.format(str_timeExceeded, (int) lendDeviceTimeLimitMinutes), seconds, null, STEP_SCREEN_EFFECT);
                            if (seconds <= 0) {
                                step = STEP_SCREEN_EFFECT;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_SCREEN_EFFECT:
                            // A dismiss countdown of 0 enables the button and makes the overlay
                            // touchable.
                            update(String.format(str_timeExceeded, (int) lendDeviceTimeLimitMinutes), 0, null, STEP_SCREEN_EFFECT);

                            // The listener is set again on every tick in this stage; a click hides
                            // everything, starts a snooze of snoozeDuration and returns the state
                            // machine to NOTHING.
                            ll_dismiss.setOnClickListener(view -> {
                                hide(true);
                                snoozing = true;
                                ll_dismiss.setOnClickListener(null);
                                timeSnoozeStarted = System.currentTimeMillis();
                                currentlyHandling = NOTHING;
                                step = NOTHING;
                            });
                            break;
                    }

                }
                //Daily Time Exceeded
                else if (dailyTimeExceeded && (currentlyHandling == DAILY_TIME || currentlyHandling == NOTHING) && !snoozing) {
                    // Same three-stage flow as the lend-time branch, but the message shows the
                    // daily limit in minutes.
                    currentlyHandling = DAILY_TIME;
                    snoozeDuration = SNOOZE_DURATION_DAILY_TIME_LIMIT;
                    switch (step) {
                        case NOTHING:
                            step = STEP_HEADS_UP_COUNTDOWN;
                            timeStepChanged = System.currentTimeMillis();
                            break;
                        case STEP_HEADS_UP_COUNTDOWN: //Show Countdown
                            seconds = HEADS_UP_SECONDS - Localization.secondsSince(timeStepChanged);
                            update(null, null, seconds, STEP_HEADS_UP_COUNTDOWN);
                            if (seconds <= 0) {
                                step = STEP_PRE_DISMISS_COUNTDOWN;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_PRE_DISMISS_COUNTDOWN:
                            seconds = PRE_DISMISS_SECONDS - Localization.secondsSince(timeStepChanged);
                            update(String.format(str_timeExceeded, (int) interventionScreenTimeLimitMin), seconds, null, STEP_SCREEN_EFFECT);
                            if (seconds <= 0) {
                                step = STEP_SCREEN_EFFECT;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_SCREEN_EFFECT:
                            update(String.format(str_timeExceeded, (int) interventionScreenTimeLimitMin), 0, null, STEP_SCREEN_EFFECT);
                            ll_dismiss.setOnClickListener(view -> {
                                hide(true);
                                snoozing = true;
                                ll_dismiss.setOnClickListener(null);
                                timeSnoozeStarted = System.currentTimeMillis();
                                currentlyHandling = NOTHING;
                                step = NOTHING;
                            });
                            break;
                    }
                }
                //////////////////////
                //Twenty Twenty Time//
                //////////////////////
                else if (protectionType == ProtectionType.TIME && itsTwentyTwentyTime
                        && (currentlyHandling == TWENTY_TWENTY_TIME || currentlyHandling == NOTHING) && !snoozing) {
                    // A twenty-twenty break sets no snooze: after the heads-up it goes straight to
                    // the screen effect and ends by itself.
                    currentlyHandling = TWENTY_TWENTY_TIME;
                    switch (step) {
                        case NOTHING:
                            step = STEP_HEADS_UP_COUNTDOWN;
                            timeStepChanged = System.currentTimeMillis();
                            break;
                        case STEP_HEADS_UP_COUNTDOWN: //Show Countdown
                            seconds = HEADS_UP_SECONDS - Localization.secondsSince(timeStepChanged);
                            update(null, null, seconds, STEP_HEADS_UP_COUNTDOWN);
                            if (seconds <= 0) {
                                // Skips PRE_DISMISS, so the dismiss button is active as soon as
                                // the break screen appears.
                                step = STEP_SCREEN_EFFECT;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_SCREEN_EFFECT:
                            // The break screen counts down 21 seconds into the message; at 0 the
                            // break ends and the baseline moves to the current screen time.
                            seconds = (HEADS_UP_SECONDS + 1) - Localization.secondsSince(timeStepChanged);
                            update(String.format(str_twentyTwenty, seconds), 0, null, STEP_SCREEN_EFFECT);
                            if (seconds <= 0) {
                                hide(true);
                                itsTwentyTwentyTime = false;
                                lastTwentyTwentyMin = screenTimeMin;
                                currentlyHandling = NOTHING;
                                step = NOTHING;
                            }
                            // Dismissing ends the break early with the same reset as the timeout,
                            // but without snoozing.
                            ll_dismiss.setOnClickListener(view -> {
                                hide(true);
                                itsTwentyTwentyTime = false;
                                lastTwentyTwentyMin = screenTimeMin;
                                currentlyHandling = NOTHING;
                                step = NOTHING;
                            });
                            break;
                    }
                }
                //Too Close
                else if (protectionType == ProtectionType.FULL && faceTooClose && (currentlyHandling == DISTANCE || currentlyHandling == NOTHING)) {
                    currentlyHandling = DISTANCE;
                    switch (step) {
                        case NOTHING:
                            step = STEP_HEADS_UP_COUNTDOWN;
                            timeStepChanged = System.currentTimeMillis();
                            break;
                        case STEP_HEADS_UP_COUNTDOWN: //Show Countdown
                            seconds = HEADS_UP_SECONDS - Localization.secondsSince(timeStepChanged);
                            update(null, null, seconds, STEP_HEADS_UP_COUNTDOWN);
                            if (seconds <= 0) {
                                step = STEP_SCREEN_EFFECT;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_SCREEN_EFFECT:
                            // The cast binds before the division, so 254.7 mm becomes 254 and then
                            // 25 cm in the message.
                            update(String.format(str_faceTooClose, (int) distanceMM / 10), null, null, STEP_SCREEN_EFFECT);
                            // At 230 mm or less the warning icon replaces the advice icon.
                            if (faceSuperClose)
                                iv_advice.setImageResource(R.mipmap.lunette_warning_circular);
                            else
                                iv_advice.setImageResource(R.mipmap.lunette_advice_circular);
                            break;
                    }
                }
                //Lighting
                else if (protectionType == ProtectionType.FULL && itIsTooDark && lightAll <= interventionLightLux
                        && (currentlyHandling == LIGHT || currentlyHandling == NOTHING) && !snoozing) {
                    // Needs the hourly dark flag and a current reading at or below the threshold;
                    // dismissing snoozes it for an hour.
                    currentlyHandling = LIGHT;
                    snoozeDuration = SNOOZE_DURATION_LIGHT;
                    switch (step) {
                        case NOTHING:
                            step = STEP_HEADS_UP_COUNTDOWN;
                            timeStepChanged = System.currentTimeMillis();
                            break;
                        case STEP_HEADS_UP_COUNTDOWN: //Show Countdown
                            seconds = HEADS_UP_SECONDS - Localization.secondsSince(timeStepChanged);
                            update(null, null, seconds, STEP_HEADS_UP_COUNTDOWN);
                            if (seconds <= 0) {
                                step = STEP_PRE_DISMISS_COUNTDOWN;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_PRE_DISMISS_COUNTDOWN:
                            seconds = PRE_DISMISS_SECONDS - Localization.secondsSince(timeStepChanged);
                            update(String.format(str_lowLight, (int) lightAll), seconds, null, STEP_SCREEN_EFFECT);
                            if (seconds <= 0) {
                                step = STEP_SCREEN_EFFECT;
                                timeStepChanged = System.currentTimeMillis();
                            }
                            break;
                        case STEP_SCREEN_EFFECT:
                            update(String.format(str_lowLight, (int) lightAll), 0, null, STEP_SCREEN_EFFECT);
                            ll_dismiss.setOnClickListener(view -> {
                                hide(true);
                                snoozing = true;
                                ll_dismiss.setOnClickListener(null);
                                timeSnoozeStarted = System.currentTimeMillis();
                                currentlyHandling = NOTHING;
                                step = NOTHING;
                            });
                            break;
                    }
                }
                //Hide
                else {
                    // No intervention applies, so the state machine resets and the overlay is
                    // hidden with its effect cleared.
                    step = NOTHING;
                    currentlyHandling = NOTHING;
                    hide(true);
                }

            }
        } else {
            // Hidden while protection is off, visibility is switched off, the screen is off or
            // there is no manager.
            hide(true);
        }


        //Check if snoozing ended
        if (snoozing) {
            // Checked on every tick, even when the overlay is hidden, so a snooze can end while
            // nothing is shown.
            if (snoozeDuration - Localization.secondsSince(timeSnoozeStarted) <= 0) {
                snoozing = false;
            }
            // snoozeDuration holds the length set by the last branch to run; if that was light and
            // the daily limit is now exceeded, the snooze is cancelled so the daily limit shows.
            if (snoozeDuration == SNOOZE_DURATION_LIGHT && dailyTimeExceeded) { //If currently thi is lighting and screen time exceeded then not snoozing
                snoozing = false;
            }
        }
    }

    /**
     * Returns STATUS_OK when added, the permission error without overlay permission, and
     * STATUS_ERROR_OTHER when already added or with no manager or view.
     */
    public int add() {
        if (manager != null && view != null && !viewIsAddedByManager) {

            if (Settings.canDrawOverlays(Parse.getApplicationContext())) {
                manager.addView(view, params);
                viewIsAddedByManager = true;

                try {
                    // Posted so it runs after the window is attached: the view becomes opaque but
                    // GONE, leaving update to make it visible.
                    view.post(() -> {
                        params.alpha = 1f;
                        manager.updateViewLayout(view, params);
                        view.setVisibility( GONE);
                    });
                } catch (Exception e) {
                    Log.e("updateViewLayout on InterventionView.java exception", e.getMessage());
                }

                Utils.Log("InterventionView added to manager");
                return STATUS_OK;
            } else {
                return STATUS_ERROR_OVERLAY_PERMISSION;
            }
        }
        return STATUS_ERROR_OTHER;
    }

    /**
     * Detaches the window only if add() attached it, and clears the flag so add() can attach it
     * again.
     */
    public void remove() {
        if (manager != null && view != null && viewIsAddedByManager) {
            manager.removeView(view);
            viewIsAddedByManager = false;
        }
    }

    /**
     * Makes the overlay visible with its current content, without changing texts or stage.
     */
    public int show() {
        return update(null, null, null, null);
    }

    /**
     * Null arguments leave that part of the layout unchanged; the step argument picks the
     * countdown layout or the advice layout, and dismissCountdown null hides the button, above 0
     * shows it disabled with seconds, and 0 or less enables it.
     */
    public int update(String adviceText, Integer dismissCountdown, Integer headsUpCountdown, Integer step) {

        // If the view is not attached yet, this call only tries to add it and its content is
        // dropped; the next tick draws it.
        if (manager != null && view != null) {
            if (viewIsAddedByManager) {
                view.post(() -> {
                    if (step != null) {
                        // All view changes run inside view.post, on the view's thread, so this can
                        // be called from the caller's thread.
                        if (step != STEP_HEADS_UP_COUNTDOWN) {
                            if (step == STEP_SCREEN_EFFECT) {
                                rl_screen_effect.setEnabled(true);
                                cv_countdown.setVisibility(GONE);
                                ll_advice_container.setVisibility(VISIBLE);

                                if (dismissCountdown == null) {
                                    ll_dismiss.setVisibility(GONE);
                                    ll_dismiss.setEnabled(false);
                                } else if (dismissCountdown > 0) {
                                    tv_dismiss.setText(String.format(str_dismissForCountdown, (snoozeDuration / 60), dismissCountdown));
                                    ll_dismiss.setVisibility(VISIBLE);
                                    ll_dismiss.setEnabled(false);
                                } else {
                                    // The twenty-twenty button has no duration, since that break
                                    // sets no snooze.
                                    if (currentlyHandling == TWENTY_TWENTY_TIME)
                                        tv_dismiss.setText(str_dismiss);
                                    else
                                        tv_dismiss.setText(String.format(str_dismissFor, (snoozeDuration / 60)));
                                    ll_dismiss.setVisibility(VISIBLE);
                                    ll_dismiss.setEnabled(true);
                                    // Only an enabled dismiss button switches the window to
                                    // receive touches; hide turns this off again.
                                    enableTouch();
                                }
                            }
                        } else {
                            // The heads-up stage shows only the circular countdown, with the
                            // screen effect and advice hidden.
                            rl_screen_effect.setEnabled(false);
                            cv_countdown.setVisibility(VISIBLE);
                            ll_advice_container.setVisibility(GONE);
                        }
                    }

                    if (adviceText != null)
                        tv_advice.setText(adviceText);

                    if (headsUpCountdown != null) {
                        cv_countdown.setType(currentlyHandling);
                        // Converts remaining seconds to a percentage of HEADS_UP_SECONDS, e.g. 5
                        // seconds gives 25.
                        cv_countdown.setPercentage(headsUpCountdown / (float) HEADS_UP_SECONDS * 100);
                    }

                    // A posted update cannot make the view visible after protection or visibility
                    // has been switched off.
                    if (view.getVisibility() != View.VISIBLE && shouldBeVisible())
                        view.setVisibility(View.VISIBLE);

                });
                return STATUS_OK;
            } else {
                return add();
            }
        }
        return STATUS_ERROR_OTHER;
    }

    /**
     * Hides without resetting the screen effect or advice container, so the layout is kept for a
     * quick return.
     */
    public int hide() {
        return hide(false);
    }

    /**
     * Does nothing when the view is already GONE; STATUS_ERROR_OTHER means the view is missing, or
     * visible but not attached.
     */
    public int hide(boolean full) {
        if (view != null) {
            if (view.getVisibility() != View.GONE) {
                if (viewIsAddedByManager) {

                    view.post(() -> {
                        // A full hide also disables the screen effect and hides the advice, so the
                        // next show starts clean.
                        if (full) {
                            rl_screen_effect.setEnabled(false);
                            ll_advice_container.setVisibility(GONE);
                        }
                        // Touches must pass through again once the overlay is gone, or apps
                        // underneath would stay blocked.
                        disableTouch();
                        view.setVisibility(View.GONE);
                    });
                } else {
                    return STATUS_ERROR_OTHER;
                }
            }
        } else {
            return STATUS_ERROR_OTHER;
        }
        return STATUS_OK;
    }

    private void enableTouch() {
        // Skips the window update when the flags already allow touches, avoiding a layout update
        // on every tick.
        if (view != null && manager != null && params.flags != viewFlagsTouchReceive) {
            view.post(() -> {
                params.flags = viewFlagsTouchReceive;
                manager.updateViewLayout(view, params);
            });

        }
    }

    private void disableTouch() {
        if (view != null && manager != null && params.flags == viewFlagsTouchReceive) {
            view.post(() -> {
                params.flags = viewFlagsTouchPassThrough;
                manager.updateViewLayout(view, params);
            });
        }
    }

    /**
     * Same as reporting zero seconds off, so the twenty-twenty baseline is kept.
     */
    public void setScreenSwitched(boolean newState) {
        setScreenSwitched(newState, 0);
    }

    public void setScreenSwitched(boolean newState, int secondsScreenWasOff) {
        Utils.Log("screenSwitched() " + newState + " seconds was off: " + secondsScreenWasOff);
        deviceScreenOn = newState;
        if (deviceScreenOn) {
            // Restarting the stage clock makes a countdown in progress start again from full after
            // the screen comes back on.
            timeStepChanged = System.currentTimeMillis();
            // Being off for at least a minute counts as a break, so the twenty-twenty timer starts
            // over.
            if (secondsScreenWasOff >= 60) {
                lastTwentyTwentyMin = screenTimeMin; //reset last twenty twenty time
                itsTwentyTwentyTime = false;
            }
        } else {
            // The screen being off hides the overlay fully; onUpdateData also skips handling while
            // deviceScreenOn is false.
            hide(true);
        }
    }

    public void setShouldBeVisible(boolean newState) {
        shouldBeVisible = newState;
        if (!shouldBeVisible)
            hide(true);
    }

    /**
     * Protection types other than FULL and TIME keep the overlay hidden whatever the caller set.
     */
    public boolean shouldBeVisible() {
        return (shouldBeVisible && (protectionType == ProtectionType.FULL || protectionType == ProtectionType.TIME));
    }

    /**
     * An empty profile changes nothing; otherwise it updates the protection type and limits and
     * clears any lend-time alarm.
     */
    public void updateInterventionConfiguration(Profile profile) {
        if (!profile.isEmpty()) {
            if (profile.getProtection() != null) {
                // Only a change into TIME raises the flag; staying in TIME keeps the running
                // twenty-twenty baseline.
                if (protectionType != ProtectionType.TIME && profile.getProtectionType() == ProtectionType.TIME)
                    twentyTwentyJustEnabled = true;
                protectionType = profile.getProtectionType();
                Utils.Log("InterventionView.updateInterventionConfiguration(), 2020 enabled: " + twentyTwentyJustEnabled);
            }
            // If a getter throws, the exception is logged and the limit that was not read keeps
            // its earlier value.
            try {
                interventionScreenTimeLimitMin = profile.getDailyScreenTimeLimit();
                interventionDistanceMm = profile.getInterventionMinDistance();
            } catch (Exception e) {
                Utils.Log("CONFIGURATION EXCEPTION: " + e.getMessage());
            }

            lendDeviceTimeExceeded = false;
        }
    }

    /**
     * Meant to be called with the current hour; repeated calls within the same hour are ignored,
     * so the dark flag is only re-evaluated once per hour.
     */
    public void onHourOfDayChanged(int hour, float lightAmountMeanUntilHour) {
        if (hour != hourOfDay) {
            hourOfDay = hour;
            interventionLightLux = INTERVENTION_MIN_LIGHT_LUX;

            // Dark means the hour's mean light so far is at most 10 lux and at least 30 minutes of
            // screen time have been used.
            itIsTooDark = (lightAmountMeanUntilHour <= INTERVENTION_MIN_LIGHT_LUX && screenTimeMin >= 30);
        }
    }

    public void triggerLendDeviceTimeExceeded() {
        // The limit is read when triggered, so the message shows the lending limit in force at
        // that moment.
        lendDeviceTimeLimitMinutes = App.sharedPreferencesManager.getLendingTimeLimitMinutes();
        lendDeviceTimeExceeded = true;
    }

    /**
     * Clears the lend alarm; if it was showing, the next tick's branch selection moves on to other
     * interventions.
     */
    public void cancelLendDeviceTimeExceeded() {
        lendDeviceTimeExceeded = false;
        lendDeviceTimeLimitMinutes = 15;
    }
}
