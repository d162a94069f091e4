/*
 * Drives the home screen for a child profile in one of two modes, chosen by an intent extra. In
 * child mode, protection can be switched on directly, but switching it off only sends a request.
 * In lending mode, a time budget is shown and the session ends only after the device's biometric
 * or lock-screen check. onCreate reads the mode, registers a receiver for calibration, logout and
 * settings broadcasts, and sets up view-model observers and the service callback interface before
 * connecting to the service and building the UI. Service callbacks and view-model states both feed
 * updateUI, which puts the power switch, level icons, remaining-time ring and stop button into an
 * enabled, a disabled-and-blinking or a loading state. In lending mode, onDestroy either turns
 * protection off or destroys the service, depending on whether the service existed when the screen
 * was created.
 */
package org.drasalix.myopia.kotlin.presentation.home

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import kotlin.math.log10
import kotlin.math.roundToInt
import org.koin.android.ext.android.inject
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.HealthyRecommendationsView
import org.drasalix.myopia.java.ui.RemainingTimeView
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.fadeOut
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.setTextHoursAndMinutes
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.core.extensions.tint
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.service.DrasaLixService

/**
 * Screen for the child profile; the companion factories set its mode, and onBackPressed has an
 * empty body, so the system back action does not close it.
 */
class ActivityHomeChild : DrasaLixActivity() {

    /**
     * Injected lazily by Koin on first access; its childProtection, state and failure streams are
     * observed in initializeObservers, and its request methods are called from click handlers and
     * dialog callbacks.
     */
    private val mViewModel: ActivityHomeChildViewModel by inject()

    // Lending stuff
    private var lendingDurationMinutes = 0
    /**
     * Set in onCreate when the intent carries a new lending duration. Either onProtectionEnabled
     * or onUpdateInterface consumes it, whichever first sees protection on, and clears it before
     * calling getLendingMode().start, so one intent starts one session. It is only read together
     * with MODE_LENDING, so its value in child mode has no effect.
     */
    private var startLendingOnProtectionEnabled = false

    // Animation
    private var blinker: ValueAnimator? = null

    // Mode stuff
    private var mode = MODE_CHILD

    /**
     * Captured only when the child-mode menu is inflated. They stay null in lending mode, and
     * isConnected and isDisconnected use null-checked calls, so connection changes before the menu
     * exists leave them untouched.
     */
    private var calibrationMenuItem: MenuItem? = null
    private var logoutMenuItem: MenuItem? = null

    /**
     * Intent factories and extra keys; the mode travels as an Int extra under KEY_MODE, and
     * onCreate falls back to MODE_CHILD when it is absent.
     */
    companion object {
        /**
         * Public so other screens can supply the lending budget in minutes; in lending mode, a
         * value of 0 makes onCreate read the duration back from the running lending session
         * instead.
         */
        const val KEY_LENDING_TIME_LIMIT_MINUTES = "lendingTimeLimitMinutes"
        private const val KEY_MODE = "mode"
        const val ARG_TAG = "activityHomeChild"
        const val MODE_CHILD = 0

        /**
         * Delegates to the two-argument factory; because both overloads exist, a one-argument call
         * resolves to this one rather than to the default parameter.
         */
        fun newIntent(context: Context) : Intent {
           return newIntent(context, MODE_CHILD)
        }

        fun newIntent(context: Context, mode: Int = MODE_CHILD) : Intent {
            val activityIntent = Intent(context, ActivityHomeChild::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_MODE, mode)
            activityIntent.putExtras(bundle)
            return activityIntent
        }

        // Lending mode
        const val MODE_LENDING = 1
        /**
         * Builds an intent for a fresh lending session: a nonzero duration makes onCreate arm
         * startLendingOnProtectionEnabled. For example, 45 opens the screen with a 45-minute
         * budget, which is passed to the lending mode once protection is on.
         */
        fun newStartLendingIntent(context: Context, lendingDurationMin: Int) : Intent {
            val activityIntent = Intent(context, ActivityHomeChild::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_MODE, MODE_LENDING)
            bundle.putInt(KEY_LENDING_TIME_LIMIT_MINUTES, lendingDurationMin)
            activityIntent.putExtras(bundle)
            return activityIntent
        }

    }

    /**
     * Handles the three app-internal actions while the screen exists; it is registered in onCreate
     * and unregistered in onDestroy, so nothing is received after the activity is destroyed.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                "calibration_requested" -> {
                    // The flag is set before the launch, so it is already in place when the
                    // calibration result comes back to the shared activity code.
                    enableProtectionAfterCalibration = true
                    requestCalibrationResult.launch(CalibrationActivity.newIntent(this@ActivityHomeChild))
                }
                "logout_requested" -> {
                    // NEW_TASK with CLEAR_TASK discards this activity and the rest of its task, so
                    // the access screen becomes the only screen and back cannot return here.
                    startActivity(AccessActivity.newIntent(this@ActivityHomeChild).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                }
                "broadcast_settings" -> { if (!DrasaLixService.isInstanceCreated()) bindWithServiceConnection() }
            }
        }
    }

    //--------------  Lifecycle functions, permissions and services interface
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_child)

        // Captured before this screen binds to the service, so onDestroy can tell a service that
        // was already running (only adjust protection) from one this screen's connection created
        // (destroy it).
        serviceWasInstantiatedOnCreate = DrasaLixService.isInstanceCreated()

        // Restore the application type if it is not defined
        if (App.sharedPreferencesManager.applicationType == ApplicationType.NOT_DEFINED)
            // An undefined type is overwritten with CHILD; a type that is already set is left
            // unchanged.
            App.sharedPreferencesManager.applicationType = ApplicationType.CHILD

        // Without extras the defaults stay: child mode, zero lending minutes and no pending
        // lending start.
        intent.extras?.let { bundle ->
            mode = bundle.getInt(KEY_MODE, MODE_CHILD)
            lendingDurationMinutes = bundle.getInt(KEY_LENDING_TIME_LIMIT_MINUTES, 0)
            // Lending with no duration in the intent means a session is already running, so its
            // duration is read back and no new start is armed. Any other case, for example lending
            // with 30 minutes, arms the start.
            if (lendingDurationMinutes == 0 && mode == MODE_LENDING) {
                lendingDurationMinutes = DrasaLixService.getLendingMode().duration
            } else startLendingOnProtectionEnabled = true
        }

        // These strings must match the cases switched on in broadcastReceiver.onReceive.
        val filter = IntentFilter()
        filter.addAction("calibration_requested")
        filter.addAction("broadcast_settings")
        filter.addAction("logout_requested")
        // The receiver is not exported, so only broadcasts from this app reach it. Before Android
        // 13 the flag is not enforced, so there the app's own signature permission guards it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(broadcastReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)

        // Only the calibration result is acted on: it marks the next onResume as a return from
        // another screen, so that onResume neither rebinds nor re-handles the service status.
        setRequestActivityResultListener(object: RequestActivityResultInterface {
            override fun onOverlayPermissionResult(result: ActivityResult) { return }

            override fun onCalibrationResult(result: ActivityResult) {
                userReturnsFromPermissionOrActivityResult =
                    true
            }
        })

        // serviceStateInterface is assigned inside initializeObservers, before
        // initializeRegularServiceConnection runs; the toolbar and UI come last because they look
        // up views in the layout set above.
        initializeObservers()
        initializeRegularServiceConnection()
        configureToolbar()
        initializeUI()
    }

    /**
     * Starts in the disabled state with the switch blinking until a service callback reports
     * otherwise. It then sets the mode-specific label, stop button and switch handler, followed by
     * the shared explanation dialogs.
     */
    private fun initializeUI() {
        Utils.Log("ActivityHomeChild initializeUI()")
        updateUI(false)
        // An empty profile closes the screen; finish() only schedules that, so the listener setup
        // below still runs.
        if (!App.currentProfile.isEmpty()) {
            findViewById<HealthyRecommendationsView>(R.id.hrv_profile_configurations)
                ?.setRecommendations(
                    App.currentProfile,
                    App.getMostRecentlyConnectedCenter(),
                    null,
                    true,
                    true,
                )
            // A calibration that is needed starts at once. enableProtectionAfterCalibration is
            // set, and so is userReturnsFromPermissionOrActivityResult, so the onResume that
            // follows skips the service block.
            if (isCalibrationRequired(getCalibrationFactors())) {
                enableProtectionAfterCalibration = true
                userReturnsFromPermissionOrActivityResult = true
                requestCalibrationResult.launch(CalibrationActivity.newIntent(this))
            }
        }
        else finish()

        when (mode) {
            MODE_CHILD -> {
                findViewById<TextView?>(R.id.tv_screen_time_remaining_label)?.setText(getString(R.string.time_remaining_today))
                findViewById<Button?>(R.id.bt_stop_lending)?.let { it.hide() }
                // In child mode, switching protection on is immediate and stores FULL. Switching
                // it off, when the bound service reports protection enabled, only sends a request
                // through the view model after a confirmation dialog. An unbound service is
                // treated as off.
                findViewById<ImageButton?>(R.id.ib_power_switch)?.setOnClickListener {
                    if (mBound) {
                        drasaLixService?.let {
                            if (it.protectionEnabled) {
                                StyledDialog(
                                    this,
                                    3,
                                    { mViewModel.sendRequestToChangeProtection(requestWasToEnableProtection = false) },
                                    null,
                                    getString(R.string.request_shutdown_dialog_title),
                                    getText(R.string.request_shutdown_dialog_message),
                                    getString(R.string.send_request),
                                    getString(R.string.cancel)
                                )
                            } else {
                                mViewModel.putProtection(ProtectionType.FULL)
                                enableProtection()
                            }
                        }
                    } else {
                        mViewModel.putProtection(ProtectionType.FULL)
                        enableProtection()
                    }
                }
            }
            MODE_LENDING -> {
                findViewById<TextView?>(R.id.tv_screen_time_remaining_label)?.setText(getString(R.string.lending_time_remaining))
                findViewById<Button?>(R.id.bt_stop_lending)?.let { it.show() }
                // Configure listener for the power switch
                findViewById<ImageButton?>(R.id.ib_power_switch)?.setOnClickListener {
                    if (mBound) {
                        drasaLixService?.let {
                            if (it.protectionEnabled) {
                                // Request Fingerprint
                                checkFingerprintAndStopLending()
                            } else {
                                mViewModel.putProtection(ProtectionType.FULL)
                                enableProtection()
                            }
                        }
                    }
                }
                findViewById<Button?>(R.id.bt_stop_lending)?.setOnClickListener {
                    checkFingerprintAndStopLending()
                }
                // The screen-time explanation button is hidden in lending mode, so the listener
                // attached to it below can only be reached in child mode.
                findViewById<ButtonCircular?>(R.id.bt_time_explanation)?.let { it.hide() }
            }
        }


        // Fades the toolbar background in as soon as content scrolls down by any amount, and out
        // again at the top; configureToolbar starts it at alpha 0 to match the unscrolled state.
        findViewById<ScrollView?>(R.id.sv_main)?.let { scrollView ->
            val observer = scrollView.viewTreeObserver
            observer?.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    if (scrollView.scrollY > 0) findViewById<View?>(R.id.toolbar_home_background)?.fadeIn()
                    else findViewById<View?>(R.id.toolbar_home_background)?.fadeOut()
                }
            })
        }

        // Each indicator and info button opens a one-button explanatory dialog; these handlers are
        // the same in both modes.
        findViewById<ButtonCircular?>(R.id.bt_time_explanation)?.setOnClickListener {
            StyledDialog(
                this,
                1,
                getString(R.string.screen_time_consumed),
                getText(R.string.screen_time_consumed_explanation),
                getString(R.string.got_it),
            )
        }

        findViewById<LinearLayout?>(R.id.ll_indicator_distance)?.setOnClickListener {
            StyledDialog(
                this,
                1,
                getString(R.string.face_device_distance),
                getString(R.string.distance_explanation_dialog_message),
                getString(R.string.got_it),
            )
        }

        findViewById<LinearLayout?>(R.id.ll_indicator_time)?.setOnClickListener {
            StyledDialog(
                this,
                1,
                getString(R.string.screen_time_daily),
                getString(R.string.time_explanation_dialog_message),
                getString(R.string.got_it),
            )
        }
        findViewById<LinearLayout?>(R.id.ll_indicator_light)?.setOnClickListener {
            StyledDialog(
                this,
                1,
                getString(R.string.ambient_light_level),
                getString(R.string.light_explanation_dialog_message),
                getString(R.string.got_it),
            )
        }
        findViewById<ImageView?>(R.id.bt_copyright)?.setOnClickListener {
            StyledDialog(
                this,
                0,
                getString(R.string.app_author),
                String.format(Localization.gcl(), getString(R.string.copyright), "1.2.1"),
                getString(R.string.close)
            )
        }

    }

    /**
     * setSupportActionBar must run before supportActionBar is used. The default title is hidden,
     * and the profile's name or alias goes into tv_toolbar_title instead, with the generic profile
     * string passed to getNameOrAlias.
     */
    private fun configureToolbar() {
        findViewById<Toolbar?>(R.id.toolbar_home)?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            it.overflowIcon?.setTint(getColor(R.color.blackText))
            findViewById<View?>(R.id.toolbar_home_background)?.alpha = 0f
        }
        findViewById<TextView?>(R.id.tv_toolbar_title)?.text = App.currentProfile.getNameOrAlias(getString(R.string.profile))
        findViewById<UserAvatar?>(R.id.ua_toolbar_avatar)?.setImageFromString(this, App.currentProfile.image)

    }

    /**
     * The menu is only inflated in child mode. In lending mode the items stay null, and the
     * stop-lending button is the control that follows the connection state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (mode == MODE_CHILD) {
            menuInflater.inflate(R.menu.child_home_menu, menu)
            calibrationMenuItem = menu.findItem(R.id.action_calibration)
            logoutMenuItem = menu.findItem(R.id.action_logout)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_calibration -> {
                // When calibration is already required, the request is sent without asking;
                // otherwise the user confirms first, and the decline button does nothing.
                if (isCalibrationRequired(getCalibrationFactors())) {
                    mViewModel.initiateRecalibration()
                } else
                    StyledDialog(
                        this,
                        1,
                        { mViewModel.initiateRecalibration() },
                        {},
                        getString(R.string.request_calibration_dialog_title),
                        getString(R.string.request_calibration_dialog_message),
                        getString(R.string.send_request),
                        getString(R.string.no_thanks),
                    )
                // Returning true marks the item as handled, so the superclass does not process it.
                true
            }
            R.id.action_logout -> {
                // Logout is never done here directly; confirming only asks the view model to send
                // a logout request, and PetitionLogoutSent later tells the user it was sent.
                StyledDialog(
                    this,
                    3,
                    { mViewModel.initiateLogout() },
                    null,
                    getString(R.string.request_logout_dialog_title),
                    getText((R.string.request_logout_dialog_message)),
                    getString(R.string.send_request),
                    getString(R.string.cancel)
                )
                true
            } else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * hideLoader runs for every state, so only Loading and LendingEnded leave the full-screen
     * loader visible.
     */
    private fun renderScreenState(screenState: ScreenState<ActivityHomeChildScreenState>) {
        hideLoader()

        when (screenState) {
            is ScreenState.Loading -> { showLoader() }
            is ScreenState.Render -> {
                when(screenState.renderState) {
                    is ActivityHomeChildScreenState.ShowUserData -> {
                        // User data needs no rendering here beyond the log entry.
                        Utils.Log("ActivityHomeChildScreenState.ShowUserData")
                    }
                    is ActivityHomeChildScreenState.PetitionCalibrationSent -> {
                        StyledDialog(
                            this,
                            1,
                            getString(R.string.please_wait),
                            getString(R.string.request_calibration_sent),
                            getString(R.string.got_it),
                        )
                    }
                    is ActivityHomeChildScreenState.PetitionLogoutSent -> {
                        StyledDialog(
                            this,
                            1,
                            getString(R.string.please_wait),
                            getString(R.string.request_shutdown_sent),
                            getString(R.string.got_it),
                        )
                    }
                    is ActivityHomeChildScreenState.ShowUserProtection -> {
                        // Both branches only tell the user which request was sent, enable or
                        // disable, through an informational dialog.
                        if ((screenState.renderState as ActivityHomeChildScreenState.ShowUserProtection).requestWasToEnableProtection)
                            StyledDialog(
                                this,
                                1,
                                getString(R.string.please_wait),
                                getString(R.string.request_enable_protection_sent),
                                getString(R.string.got_it),
                            )
                        else
                            StyledDialog(
                                this,
                                1,
                                getString(R.string.please_wait),
                                getString(R.string.request_disable_protection_sent),
                                getString(R.string.got_it),
                            )
                    }
                    is ActivityHomeChildScreenState.LendingEnded -> {
                        // Ends the lending session and opens ActivityHome in a new task that
                        // replaces this one; the loader stays up until this activity is gone.
                        Utils.Log("Calling showLoader() from LendingEnded")
                        showLoader()
                        DrasaLixService.getLendingMode().finish(this)
                        val i = Intent(this, ActivityHome::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(i)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Loading puts the UI into the neutral null state, with no blinking and the stop button
     * disabled, and shows the loader. Render runs disableProtection only for the NONE state, and
     * in lending mode it re-enables the stop button.
     */
    private fun renderChildProtectionState(screenState:
        ScreenState<ChildProtectionState>) {
        when (screenState) {
            is ScreenState.Loading -> {
                Utils.Log("ScreenState.Loading")
                updateUI(null)
                showLoader() }
            is ScreenState.Render -> {
                Utils.Log("ScreenState.Render")
                when(screenState.renderState) {
                    is ChildProtectionState.RenderProtectionNone -> {
                        disableProtection()
                    }
                    is ChildProtectionState.RenderProtectionTime -> {
                    }
                    is ChildProtectionState.RenderProtectionFull -> {
                    }
                    else -> {}
                }
                if (mode == MODE_LENDING) findViewById<Button?>(R.id.bt_stop_lending)?.setEnabled(true)
            }
        }
    }

    private fun initializeObservers() {
        // Observers are tied to this activity's lifecycle, so LiveData delivers updates only while
        // it is at least started and drops them after it is destroyed.
        mViewModel.childProtection.observe(this) { screenState ->
            renderChildProtectionState(screenState)
        }
        mViewModel.state.observe(this) {
            renderScreenState(it)
        }
        // Only a lending failure is acted on, with a short toast before the screen closes; every
        // failure hides the loader.
        mViewModel.failure.observe(this) {
            hideLoader()
            when (it) {
                is Failure.LendingDeviceFailure -> {
                    Toast.makeText(this.baseContext, getString(R.string.lending_failure), Toast.LENGTH_SHORT).show()
                    finish()
                }
                else -> {}
            }
        }
        // Service callbacks are posted with runOnUiThread because they touch views; when the
        // service is already bound, onResume hands this object to it again.
        serviceStateInterface = object : DrasaLixService.ServiceStateInterface {
            override fun onProtectionEnabled() {
                runOnUiThread {
                    updateUI(true)
                    hideLoader()
                    // Starting a lending session also needs a bound service; the flag is cleared
                    // first, so later protection-enabled callbacks do not start a second session.
                    if (mode == MODE_LENDING && startLendingOnProtectionEnabled) {
                        if (mBound) {
                            startLendingOnProtectionEnabled = false
                            DrasaLixService.getLendingMode().start(this@ActivityHomeChild, App.currentProfile.code,
                                lendingDurationMinutes)
                        }
                    }
                    performActionsOnProtectionEnabled()
                }
            }

            override fun onProtectionDisabled() {
                runOnUiThread {
                    updateUI(false)
                    // In lending mode the loader is left for other states to clear; for example,
                    // renderScreenState hides it on the next view-model state.
                    if (mode == MODE_CHILD) hideLoader()
                    // When bound, protection switching off also tears the service down through
                    // destroy(false).
                    if (mBound) drasaLixService?.destroy(false)
                }
            }

            // Each detection marks the UI enabled and refreshes the distance and light icons from
            // the raw values through updateStatusBars.
            override fun onFaceDetected(distance: Float, light: Float) {
                runOnUiThread {
                    runOnUiThread {
                        updateUI(true)
                        updateStatusBars(distance, light)
                    }
                }
            }

            // The day's stream carries the totals, so the remaining time, colors and ring are
            // refreshed from it before the UI is enabled.
            override fun onMeanValuesComputed(dayStream: MeasurementStream) {
                runOnUiThread {
                    updateTimeRemaining(dayStream)
                    updateUI(true)
                }
            }

            override fun onUpdateInterface(enableUI: Boolean) {
                runOnUiThread {
                    // The other place a pending lending start is consumed: here it needs enableUI
                    // to be true but does not check mBound, and the flag is cleared first, so only
                    // one start happens.
                    if (mode == MODE_LENDING && startLendingOnProtectionEnabled && enableUI) {
                        startLendingOnProtectionEnabled = false
                        DrasaLixService.getLendingMode().start(this@ActivityHomeChild, App.currentProfile.code,
                            lendingDurationMinutes)
                    }

                    Utils.Log("Calling enableUI($enableUI) from onUpdateInterface() in ActivityHomeChild")
                    updateUI(enableUI)
                    hideLoader()
                }
            }

            override fun onError(errorCode: Int) {
                runOnUiThread {
                    Utils.Log("Calling handleServiceStatusCodes() from onError(): $errorCode")
                    handleServiceStatus(errorCode, errorCode == 22 || errorCode == 21)
                }
            }
        }
    }

    //----------------------- Manipulate UI
    fun updateUI(enabled: Boolean?) {
        // There are three states. true shows the switch according to the profile's protection type
        // and stops blinking. false clears the switch and level icons and blinks the switch, while
        // keeping stop-lending usable. null, used while loading, clears the same views but
        // disables stop-lending and does not blink.
        when(enabled) {
            true -> {
                val powerSwitch = findViewById<ImageButton?>(R.id.ib_power_switch)
                if (powerSwitch != null) {
                    // FULL and SILENT show the switch fully on (selected and activated), TIME
                    // shows it selected but not activated, and any other type shows it off.
                    when (App.currentProfile.protectionType) {
                        ProtectionType.FULL, ProtectionType.SILENT -> {
                            powerSwitch.isSelected = true
                            powerSwitch.isActivated = true
                        }
                        ProtectionType.TIME -> {
                            powerSwitch.isSelected = true
                            powerSwitch.isActivated = false
                        }
                        else -> {
                            powerSwitch.isSelected = false
                            powerSwitch.isActivated = false
                        }
                    }
                }
                findViewById<ImageButton?>(R.id.ib_power_switch)?.tint(resources.getColor(R.color.primary, null))
                findViewById<RemainingTimeView?>(R.id.rt_time)?.isEnabled = true
                findViewById<Button?>(R.id.bt_stop_lending)?.isEnabled = true
                // Cancels the blink animator, so its update listener stops recoloring the switch
                // after the primary tint is applied.
                powerSwitchStopBlinking()
            }

            false -> {
                findViewById<ImageButton?>(R.id.ib_power_switch)?.apply {
                    isSelected = false
                    isActivated = false
                }
                findViewById<RemainingTimeView?>(R.id.rt_time)?.isEnabled = false
                findViewById<ImageView?>(R.id.iv_level_distance)?.setImageResource(R.drawable.svg_level_0)
                findViewById<ImageView?>(R.id.iv_level_light)?.setImageResource(R.drawable.svg_level_0)
                findViewById<Button?>(R.id.bt_stop_lending)?.isEnabled = true
                powerSwitchBlink()
            }

            null -> {
                findViewById<ImageButton?>(R.id.ib_power_switch)?.apply {
                    isSelected = false
                    isActivated = false
                }
                findViewById<RemainingTimeView?>(R.id.rt_time)?.isEnabled = false
                findViewById<ImageView?>(R.id.iv_level_distance)?.setImageResource(R.drawable.svg_level_0)
                findViewById<ImageView?>(R.id.iv_level_light)?.setImageResource(R.drawable.svg_level_0)
                findViewById<Button?>(R.id.bt_stop_lending)?.isEnabled = false
                powerSwitchStopBlinking()
            }
        }
    }

    fun showLoader() {
        findViewById<LinearLayout?>(R.id.ll_loader_fullscreen)?.let { it.show() }
    }

    private fun hideLoader() {
        findViewById<LinearLayout?>(R.id.ll_loader_fullscreen)?.let { it.hide() }
    }

    /**
     * Enables the controls that depend on the connection: the menu items in child mode or the
     * stop-lending button in lending mode. isDisconnected reverses exactly these and shows
     * tv_status.
     */
    override fun isConnected() {
        findViewById<TextView?>(R.id.tv_status)?.let { it.hide() }
        findViewById<ImageButton?>(R.id.ib_power_switch)?.isEnabled = true
        if (mode == MODE_CHILD) {
            logoutMenuItem?.isEnabled = true
            calibrationMenuItem?.isEnabled = true
        } else findViewById<Button?>(R.id.bt_stop_lending)?.isEnabled = true
    }

    override fun isDisconnected() {
        findViewById<TextView?>(R.id.tv_status)?.let { it.show() }
        findViewById<ImageButton?>(R.id.ib_power_switch)?.isEnabled = false
        if (mode == MODE_CHILD) {
            logoutMenuItem?.isEnabled = false
            calibrationMenuItem?.isEnabled = false
        } else findViewById<Button?>(R.id.bt_stop_lending)?.isEnabled = false
    }

    /**
     * The reference is the profile's daily limit in child mode or the lending budget in lending
     * mode, and a null stream counts as 0 minutes used. For example, a 120-minute limit with 90
     * minutes used shows 30 remaining, normal colors and 75 percent. With 130 used, it shows 0
     * remaining after clamping, warning colors and 108 percent, since the percentage is not
     * clamped.
     */
    private fun updateTimeRemaining(stream: MeasurementStream?) {
        val totalTime = stream?.totalTimeMin ?: 0f
        val totalReferenceTime =
            when (mode) {
                MODE_CHILD -> App.currentProfile.dailyScreenTimeLimit.toFloat()
                MODE_LENDING -> lendingDurationMinutes.toFloat()
                else -> 0f
            }

        findViewById<TextView?>(R.id.tv_screen_time_remaining)?.let {
            it.setTextHoursAndMinutes(
                (totalReferenceTime - totalTime).coerceAtLeast(0f),
                0)
            // Reaching the reference exactly already counts as over, so 120 of 120 minutes turns
            // both texts to the warning color.
            if (totalTime >= totalReferenceTime) {
                it.setTextColor(getColor(R.color.statusWarning))
                findViewById<TextView?>(R.id.tv_screen_time)?.setTextColor(getColor(R.color.statusWarning))
            } else {
                it.setTextColor(getColor(R.color.darkGray))
                findViewById<TextView?>(R.id.tv_screen_time)?.setTextColor(getColor(R.color.darkGray))
            }
        }
        findViewById<RemainingTimeView?>(R.id.rt_time)?.setPercentage((((totalTime/totalReferenceTime).times(100)).toInt()))
        findViewById<TextView?>(R.id.tv_screen_time)?.let { it.setTextHoursAndMinutes(totalTime, 0) }
    }


    // Obtain level
    private fun updateStatusBars(distance: Float, light: Float) {
        // Array positions 0 to 4 are the level icons; both computed levels are clamped into this
        // range before indexing.
        val array = intArrayOf(R.drawable.svg_level_0, R.drawable.svg_level_1, R.drawable.svg_level_2, R.drawable.svg_level_3, R.drawable.svg_level_4)
        // Distance is divided by 100, rounded and clamped to 1..4, so this path never shows level
        // 0. For example, 40 gives 0, raised to 1; 250 gives 2.5, rounded to 3; 900 gives 9,
        // capped at 4.
        val levelDistance = ((distance/100).roundToInt().coerceAtMost(4)).coerceAtLeast(1)
        // Light uses its base-10 logarithm clamped to 0..4. For example, 300 gives 2.48, rounded
        // to 2; 50000 gives 4.7, rounded and capped at 4; 0 gives negative infinity, which rounds
        // to the smallest Int and is raised to 0.
        val levelLight = (log10(light).roundToInt().coerceAtMost(4)).coerceAtLeast(0)
        findViewById<ImageView?>(R.id.iv_level_distance)?.setImageResource(array[levelDistance])
        findViewById<ImageView?>(R.id.iv_level_light)?.setImageResource(array[levelLight])
    }

    //----------------------- Handle service
    override fun onResume() {
        // The block is skipped when the flag was set by the calibration launch, the calibration
        // result or checkFingerprintAndStopLending. Otherwise a bound service gets this screen's
        // callbacks and its current status is handled, and an unbound one is bound.
        if (!userReturnsFromPermissionOrActivityResult) {
            if (mBound) {
                drasaLixService?.let {
                    Utils.Log("Calling handleServiceStatusCodes() from onResume() in ActivityHomeChild")
                    it.setServiceStateInterface(serviceStateInterface)
                    handleServiceStatus(it.statusOrErrorCode)
                }
            } else {
                Utils.Log("Calling bindWithServiceConnection() from ActivityHomeChild on Resume()")
                bindWithServiceConnection()
            }
        }
        // Remaining time is refreshed on every resume, from today's stream in child mode or the
        // lending session's stream in lending mode, before any service callback arrives.
        updateTimeRemaining(if (mode == MODE_CHILD) DrasaLixService.getTodayStream() else
            DrasaLixService.getLendingMode().requireStream())
        super.onResume()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver)
        // The infinite animator is cancelled, so it does not keep running and recoloring views
        // after the screen is destroyed.
        powerSwitchStopBlinking()
        // Only lending mode cleans up the service. If it already existed at onCreate, protection
        // is turned off only when protectionWasEnabledOnCreate is false; if this screen's
        // connection created it, it is destroyed. Child mode leaves the service running.
        if (mode == MODE_LENDING && mBound) {
            drasaLixService?.let {
                if (serviceWasInstantiatedOnCreate) {
                    if (!protectionWasEnabledOnCreate)
                        it.disableProtection()
                } else it.destroy(false)
            }
        }
        super.onDestroy()
    }

    //--------- Lending and Fingerprint stuff
    private fun checkFingerprintAndStopLending() {
        // Set first, so the onResume that follows the system authentication prompt does not
        // re-handle the service status.
        userReturnsFromPermissionOrActivityResult = true
        // A confirmation dialog comes first: the lock-screen check only runs when the user chooses
        // to stop lending, and the other button does nothing.
        StyledDialog(
            this,
            1,
            {
                val keyguardManager =
                    getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                // Without a secure lock screen there is nothing to authenticate against, so the
                // lending is finished directly.
                if (keyguardManager.isKeyguardSecure) {
                    val executor = ContextCompat.getMainExecutor(this)
                    val biometricPrompt = BiometricPrompt(
                        this, executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            // On success the view model is asked to finish the lending, and the
                            // loader covers the screen until the LendingEnded state navigates
                            // away.
                            override fun onAuthenticationSucceeded(
                                result: BiometricPrompt.AuthenticationResult
                            ) {
                                super.onAuthenticationSucceeded(result)
                                mViewModel.finishLendingDevice()
                                showLoader()
                            }

                            // Called for a rejected attempt while the prompt stays open; errors
                            // and cancellation use the callback's empty default handlers, so
                            // lending simply continues.
                            override fun onAuthenticationFailed() {
                                super.onAuthenticationFailed()
                                Toast.makeText(
                                    applicationContext, "Authentication failed", Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                    // Weak or strong biometrics and the device PIN, pattern or password are all
                    // accepted; because DEVICE_CREDENTIAL is allowed, the builder needs no
                    // negative button text.
                    val authenticators: Int =
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL

                    val promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.stop_lending_title))
                        .setDescription(getString(R.string.stop_lending_description))
                        .setAllowedAuthenticators(authenticators)
                        .build()
                    biometricPrompt.authenticate(promptInfo)
                } else {
                    mViewModel.finishLendingDevice()
                    showLoader()
                }
            },
            null,
            getString(R.string.stop_lending),
            getString(R.string.stop_lending_dialog_message),
            getString(R.string.stop_lending),
            getString(R.string.no_continue)
        )
    }

    //-----------------  Blinker animation
    private fun powerSwitchBlink() {
        // Creates at most one animator; repeated calls are ignored while it exists, and
        // powerSwitchStopBlinking resets it to null so the next call builds a new one.
        if (blinker == null) {
            blinker = ValueAnimator.ofObject(ArgbEvaluator(),
                resources.getColor(R.color.darkestGray, null),
                resources.getColor(R.color.screenEffectWarning, null)
            )
            blinker?.apply {
                // Each direction takes 750 ms and REVERSE plays it back, so one
                // dark-to-warning-and-back cycle takes 1.5 s, repeating until cancelled.
                duration = 750
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                // SRC_IN replaces the icon's color with the animated value on every frame.
                addUpdateListener { animator ->
                    findViewById<ImageButton?>(R.id.ib_power_switch)?.setColorFilter(animator.animatedValue
                            as Int, PorterDuff.Mode.SRC_IN)
                }
            }
            blinker?.start()
        }
    }

    private fun powerSwitchStopBlinking() {
        // cancel() does nothing when no animation is running, and clearing the reference lets
        // powerSwitchBlink start a fresh animator.
        blinker?.cancel()
        blinker = null
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
