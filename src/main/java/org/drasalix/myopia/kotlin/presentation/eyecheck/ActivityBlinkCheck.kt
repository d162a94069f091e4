/*
 * Runs a blink-check screen for one profile. It binds to DrasaLixService and reacts to its
 * callbacks, which update the buttons, the distance and light indicators, and a scatter chart
 * drawn from DrasaLixService.blinkStream. Every callback is routed through the
 * ServiceStateInterface object built in initializeObservers and posted to the UI thread. The
 * enable button either launches calibration or switches protection on the service. Save shares the
 * stream as JSON, and delete clears it after a confirming press. The gotDataToSave and uiEnabled
 * flags carry state between chart refreshes and button updates, and onResume and onPause decide
 * whether to reattach, bind or stop the service.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Size
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet

import java.util.Calendar

import kotlin.math.log10
import kotlin.math.roundToInt

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.drasalix.myopia.java.data.Camera
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.MeanFloat
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.fadeOut
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.setTextHoursAndMinutes
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.service.DrasaLixService

class ActivityBlinkCheck : DrasaLixActivity() {

    /**
     * Holds the intent key and the chart constants; newIntent is how callers start this screen
     * with a profile.
     */
    companion object Factory {
        const val ARG_PROFILE = "argProfile"
        const val ARG_TAG = "activityBlinkCheck"
        /**
         * Length of the chart window in seconds, multiplied by a frame rate to get the x-axis span
         * in datapoints, e.g. 5 s at 15 fps gives 75 points.
         */
        const val CHART_MAX_SECONDS = 5

        /**
         * The profile may be null; onCreate then falls back to App.currentProfile and finally to
         * Profile.empty().
         */
        fun newIntent(
            context: Context,
            profile: Profile?
        ): Intent {
            val intent = Intent(context, ActivityBlinkCheck::class.java)
            val b = Bundle()
            b.putParcelable(ARG_PROFILE, profile)
            intent.putExtras(b)
            return intent
        }

    }

    /**
     * Written only by updateChartData from whether the blink stream is empty, and read by
     * updateUiElements to enable save and delete, so it reflects the last chart refresh rather
     * than the live stream.
     */
    private var gotDataToSave: Boolean = false

    private lateinit var profile: Profile

    /**
     * Set just before the share chooser opens, so the onPause that the chooser causes does not
     * stop the service; onPause clears it again each time.
     */
    private var saveDataDialogPoppedUp: Boolean = false

    /**
     * True only after updateUiElements(true), letting per-frame callbacks switch the buttons to
     * the enabled state once instead of on every frame.
     */
    private var uiEnabled: Boolean = false

    /**
     * Resolved through Koin on first access, which is the observe calls in initStates.
     */
    private val mViewModel: ActivityBlinkViewModel by lazy {
        getViewModel()
    }

    // to read fps properly regardless of the device, set the minimum number of datapoints with the minimum fps
    private var chartMaxDatapoints: Int = CHART_MAX_SECONDS * 15

    /**
     * Smooths the face-detector frame rate shown in tv_fps_detector; each updateIndicators call
     * pushes one sample and shows the returned mean.
     */
    private val meanFPS = MeanFloat(5, 15F)

    /**
     * The layout must be set before any findViewById below, and the interface object is assigned
     * in initializeObservers before the service connection is set up, so it exists when onResume
     * hands it to the service.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(org.drasalix.myopia.R.layout.activity_blink_check)
        // Records whether a service instance already existed when this screen was created.
        serviceWasInstantiatedOnCreate = DrasaLixService.isInstanceCreated()
        // Precedence is intent extra, then App.currentProfile, then an empty profile, so the
        // lateinit field is always set before the isEmpty check.
        profile = intent.getParcelableExtra<Profile>(ARG_PROFILE) ?: App.currentProfile ?: Profile.empty()
        if (profile.isEmpty()) {
            Toast.makeText(this, getString(org.drasalix.myopia.R.string.profile_error), Toast.LENGTH_LONG).show()
            // finish() does not return, so return here to skip the setup below on the empty profile.
            finish()
            return
        }
        initializeObservers()
        initializeRegularServiceConnection(false)
        initStates()
        configureToolbar()
        initializeUI()
    }

    private fun initializeObservers() {
        // Service callbacks may arrive off the main thread, so each handler posts its view work
        // with runOnUiThread.
        serviceStateInterface = object : DrasaLixService.ServiceStateInterface {

            override fun onProtectionEnabled() {
                runOnUiThread {
                    updateUiElements(true)
                    hideLoader()
                }
            }

            override fun onProtectionDisabled() {
                runOnUiThread {
                    updateUiElements(false)
                    hideLoader()
                }
            }

            // Each detected face refreshes the indicators and redraws the chart from the current
            // stream, and switches the buttons to the enabled state the first time.
            override fun onFaceDetected(distance: Float, light: Float) {
                runOnUiThread {
                    runOnUiThread {
                        if (!uiEnabled) {
                            updateUiElements(true)
                        }
                        updateIndicators(distance, light)
                        updateChartData()
                    }
                }
            }

            // The chart span only grows: with a camera fps of 30 it becomes 5 × 30 = 150,
            // replacing 75, and a later fps of 20 gives 100, which coerceAtLeast keeps at 150. A
            // null service or fps counts as 15.
            override fun onUpdateInterface(enableUI: Boolean) {
                runOnUiThread {
                    updateUiElements(enableUI)
                    val fps = drasaLixService?.cameraFPS
                    chartMaxDatapoints = (CHART_MAX_SECONDS * (fps ?: 15)).coerceAtLeast(chartMaxDatapoints)
                }
            }

            // The second argument to handleServiceStatus is true only for codes 21 and 22.
            override fun onError(errorCode: Int) {
                runOnUiThread {
                    Utils.Log("Calling handleServiceStatusCodes() from onError(): $errorCode")
                    handleServiceStatus(errorCode, errorCode == 22 || errorCode == 21)
                }
            }

            // Mean values are ignored on this screen.
            override fun onMeanValuesComputed(dayStream: MeasurementStream) {}

        }
    }

    /**
     * Both observers follow the activity lifecycle; state changes go to updateUI and failures to
     * handleErrors.
     */
    private fun initStates() {
        mViewModel.state.observe({ lifecycle }, ::updateUI)
        mViewModel.failure.observe({ lifecycle }, ::handleErrors)
    }

    /**
     * Only Render states reach renderScreenState; Loading, null and any other state are ignored.
     */
    private fun updateUI(screenState: ScreenState<BlinkCheckScreenState>?) {
        when (screenState) {
            is ScreenState.Loading -> { }
            is ScreenState.Render -> renderScreenState(screenState.renderState)
            else -> {}
        }
    }

    /**
     * Any failure hides the loader, but only Failure.NullResult shows a message.
     */
    private fun handleErrors(failure: Failure?) {
        hideLoader()
        when (failure) {
            is Failure.NullResult -> { Toast.makeText(this, getString(org.drasalix.myopia.R.string.username_null), Toast.LENGTH_SHORT).show() }
            else -> {}
        }
    }

    /**
     * Starts with the button set for disabled protection, logs an analytics event and configures
     * the chart once before any data arrives.
     */
    private fun initializeUI() {
        updateUiElements(false)
        App.firebaseAnalytics?.logEvent("blink_check_started", Bundle())
        setupChartCanvas()
        // If the profile needs calibration, calibration is launched at once; the two flags make
        // protection start after the result, and they make onResume skip its service handling on
        // return.
        val profileFactors = getCalibrationFactors(profile)
        if (isCalibrationRequired(profileFactors)) {
            enableProtectionAfterCalibration = true
            userReturnsFromPermissionOrActivityResult = true
            requestCalibrationResult.launch(CalibrationActivity.newIntent(this))
        }
        // Calibration is checked again on every press, here through getCalibrationFactors()
        // without the profile argument, so an uncalibrated state still leads to calibration rather
        // than protection.
        findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.setOnClickListener {
            if (isCalibrationRequired(getCalibrationFactors())) {
                enableProtectionAfterCalibration = true
                requestCalibrationResult.launch(CalibrationActivity.newIntent(this))
            } else {
                // Presses do nothing while the service is unbound. Protection is turned off only
                // when it is enabled and the camera is open; otherwise it is enabled in SILENT
                // mode. The loader stays visible until onProtectionEnabled or onProtectionDisabled
                // hides it.
                if (mBound && drasaLixService != null) {
                    if (drasaLixService!!.protectionEnabled
                        && drasaLixService!!.isCameraOpen()) {
                        disableProtection()
                        showLoader()
                    } else {
                        // When the camera characteristics or a preview size are unavailable,
                        // preconfiguration is skipped but protection is still enabled.
                        val cameraCharacteristics = App.currentDeviceCharacteristics.getCameraCharacteristics(this@ActivityBlinkCheck)
                        cameraCharacteristics?.let {
                            val size: Size? = Camera.findPreviewSize(it)
                            size?.let { s -> drasaLixService!!.preconfigureForBlinkCheck(s) }
                        }
                        App.currentProfile.protectionType = ProtectionType.SILENT
                        enableProtection()
                        showLoader()
                    }
                }
            }
        }
        // The share title and subject combine the profile name or alias with a short date. Nothing
        // happens without a service instance, and an empty stream shows a toast instead of the
        // chooser.
        findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_save_data)?.setOnClickListener {
            if (DrasaLixService.isInstanceCreated()) {
                val sb = String.format("%s %s",
                        App.currentProfile.getNameOrAlias(getString(org.drasalix.myopia.R.string.profile)),
                        Localization.DATE_SHORT_MIN.format(Calendar.getInstance().time))
                if (!DrasaLixService.blinkStream.isEmpty()) {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TITLE, sb)
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, sb)
                    sendIntent.putExtra(Intent.EXTRA_TEXT, DrasaLixService.blinkStream.getJSON(false))
                    sendIntent.type = "text/plain"
                    // Must be set before startActivity, because the chooser pauses this activity
                    // and onPause checks this flag.
                    saveDataDialogPoppedUp = true
                    startActivity(Intent.createChooser(sendIntent, sb))
                } else {
                    Toast.makeText(this, getString(org.drasalix.myopia.R.string.stream_empty), Toast.LENGTH_LONG).show()
                }
            }
        }
        // Deleting needs confirmation: until checkSecretCounter(2) returns true, each press only
        // asks to press again. After clearing, updateChartData redraws the empty chart and sets
        // gotDataToSave to false, which disables save and delete.
        findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_delete_data)?.setOnClickListener {
            if (DrasaLixService.isInstanceCreated()) {
                if ((it as ButtonCircular).checkSecretCounter(2)) {
                    DrasaLixService.clearBlinkStream()
                    updateChartData()
                    Toast.makeText(this, getString(org.drasalix.myopia.R.string.stream_cleared), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, getString(org.drasalix.myopia.R.string.press_again_to_confirm), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The toolbar background fades in once the scroll view leaves the top and fades out again
        // at scrollY 0, matching the alpha of 0 set in configureToolbar.
        findViewById<ScrollView>(org.drasalix.myopia.R.id.sv_main)?.let {
            it.viewTreeObserver?.addOnScrollChangedListener {
                if (it.scrollY > 0) findViewById<View>(org.drasalix.myopia.R.id.toolbar_home_background)?.fadeIn() else
                    findViewById<View>(org.drasalix.myopia.R.id.toolbar_home_background)?.fadeOut()
            }
        }
    }

    /**
     * Three states: true means protection is on and applies only while bound with a service; false
     * means it is off; null disables all three buttons. uiEnabled becomes true for true even when
     * the bound check skipped the button changes.
     */
    fun updateUiElements(enabled: Boolean?){
        when (enabled) {
            true -> {
                if (mBound && drasaLixService != null) {
                    findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.isEnabled = true
                    findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_delete_data)?.isEnabled = gotDataToSave
                    findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_save_data)?.isEnabled = gotDataToSave
                    findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.setType(44)
                    findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.setText(getString(org.drasalix.myopia.R.string.Disable))
                }
            }
            false -> {
                findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.isEnabled = true
                findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_delete_data)?.isEnabled = gotDataToSave
                findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_save_data)?.isEnabled = gotDataToSave
                findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.setType(43)
                findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.setText(getString(org.drasalix.myopia.R.string.Enable))
            }
            null -> {
                findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_save_data)?.isEnabled = false
                findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_delete_data)?.isEnabled = false
                findViewById<Button>(org.drasalix.myopia.R.id.bt_enable)?.isEnabled = false
            }
        }
        uiEnabled = enabled == true
    }

    /**
     * Hides the status bar first, installs the toolbar as the action bar with an up arrow and no
     * title, and shows the profile avatar and name in its place.
     */
    private fun configureToolbar(){
        hideStatus()
        findViewById<Toolbar>(org.drasalix.myopia.R.id.toolbar_home)?.let { toolbar ->
            setSupportActionBar(toolbar)
            toolbar.overflowIcon?.setTint(getColor(org.drasalix.myopia.R.color.blackText))
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            findViewById<View>(org.drasalix.myopia.R.id.toolbar_home_background)?.alpha = 0f
        }
        findViewById<UserAvatar>(org.drasalix.myopia.R.id.ua_toolbar_avatar)?.setImageFromString(
                this,
                profile.image
        )
        findViewById<TextView>(org.drasalix.myopia.R.id.tv_toolbar_title)?.text = profile.getNameOrAlias(getString(org.drasalix.myopia.R.string.profile))
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it leaves the screen the same way as the
     * back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Picks one of five level drawables for each reading. Distance is divided by 100, rounded and
     * clamped to 1..4, e.g. 250 gives 2.5, which rounds to 3, and 40 gives 0, which becomes 1.
     * Light uses a rounded log10 clamped to 0..4, e.g. 300 gives 2.48, which rounds to 2. A light
     * of 0 gives negative infinity, which rounds to Int.MIN_VALUE and is then clamped to 0.
     */
    private fun updateIndicators(distance: Float, light: Float) {
        val levels = intArrayOf(
            org.drasalix.myopia.R.drawable.svg_level_0,
            org.drasalix.myopia.R.drawable.svg_level_1,
            org.drasalix.myopia.R.drawable.svg_level_2,
            org.drasalix.myopia.R.drawable.svg_level_3,
            org.drasalix.myopia.R.drawable.svg_level_4
        )
        val distanceLevel = ((distance / 100).roundToInt().coerceAtMost(4)).coerceAtLeast(1)
        val logLight = ((log10(light)).roundToInt().coerceAtMost(4)).coerceAtLeast(0)
        findViewById<ImageView>(org.drasalix.myopia.R.id.iv_level_distance)?.setImageResource(levels[distanceLevel])
        findViewById<ImageView>(org.drasalix.myopia.R.id.iv_level_light)?.setImageResource(levels[logLight])
        // Service statistics appear only while bound. Screen time is the time since the stream
        // started, in minutes, e.g. 90000 ms gives 1.5.
        if (mBound && drasaLixService != null) {
            findViewById<TextView>(org.drasalix.myopia.R.id.tv_image_size)?.text = String.format("%d x %d",
                    drasaLixService!!.cameraPreviewSize.width,
                    drasaLixService!!.cameraPreviewSize.height)
            findViewById<TextView>(org.drasalix.myopia.R.id.tv_fps_detector)?.text = String.format("%2.1f", meanFPS.pushAndGet(drasaLixService!!.faceDetectorFPS))
            findViewById<TextView>(org.drasalix.myopia.R.id.tv_fps)?.text = getString(org.drasalix.myopia.R.string.format_per_fps, drasaLixService!!.cameraFPS)
            findViewById<TextView>(org.drasalix.myopia.R.id.tv_screen_time)?.setTextHoursAndMinutes(
                    DrasaLixService.blinkStream.getMillisRelativeToStreamStart().toFloat() / 60000, 0)
        }
        if (!uiEnabled) {
            updateUiElements(true)
        }
    }

    /**
     * The y-axis is fixed to 0..1.05 so that points at 1 are not clipped at the top. The x-axis
     * starts at 0 with a step of 1, and the right axis is disabled because both datasets depend on
     * the left one.
     */
    private fun setupChartCanvas() {
        findViewById<ScatterChart>(org.drasalix.myopia.R.id.cc_chart)?.let {
            it.setNoDataText("")
            it.description?.isEnabled = false
            it.legend?.isEnabled = false
            it.setDrawGridBackground(false)
            val xAxis = it.xAxis
            xAxis?.let { xA ->
                xA.position = XAxis.XAxisPosition.BOTTOM
                xA.textColor = ContextCompat.getColor(this, org.drasalix.myopia.R.color.darkGray)
                xA.granularity = 1f
                xA.axisMinimum = 0f
                xA.setDrawGridLines(false)
                xA.setAvoidFirstLastClipping(true)
                val leftAxis = it.axisLeft
                leftAxis?.let { lA ->
                    lA.setDrawGridLines(false)
                    lA.setDrawAxisLine(false)
                    lA.axisMinimum = 0f
                    lA.axisMaximum = 1.05f
                    xAxis.setAvoidFirstLastClipping(true)
                }
                val rightAxis = it.axisRight
                rightAxis?.isEnabled = false
            }
        }
    }

    /**
     * Rebuilds the whole chart on every call. The x-axis maximum follows chartMaxDatapoints, and
     * two datasets come from blinkStream.getChartEntries with keys 10 and 11, labelled left and
     * right eye and drawn in different colours.
     */
    private fun updateChartData() {
        findViewById<ScatterChart>(org.drasalix.myopia.R.id.cc_chart)?.let { c ->
            c.xAxis?.axisMaximum = chartMaxDatapoints.toFloat()
            val blinkLeftScatterSet = ScatterDataSet(
                    DrasaLixService.blinkStream.getChartEntries(10, chartMaxDatapoints),
                    getString(org.drasalix.myopia.R.string.left_eye)
            )
            blinkLeftScatterSet.let { s ->
                s.axisDependency = YAxis.AxisDependency.LEFT
                s.color = ContextCompat.getColor(this, org.drasalix.myopia.R.color.primary)
                s.setDrawValues(false)
                s.setDrawHorizontalHighlightIndicator(false)
                s.setDrawVerticalHighlightIndicator(false)
                s.scatterShape = ScatterChart.ScatterShape.CIRCLE
                s.scatterShapeSize = 10f
            }
            val blinkRightScatterSet = ScatterDataSet(
                    DrasaLixService.blinkStream.getChartEntries(11, chartMaxDatapoints),
                    getString(org.drasalix.myopia.R.string.right_eye)
            )
            blinkRightScatterSet.let { s ->
                s.axisDependency = YAxis.AxisDependency.LEFT
                s.color = ContextCompat.getColor(this, org.drasalix.myopia.R.color.statusWarning)
                s.setDrawValues(false)
                s.setDrawHorizontalHighlightIndicator(false)
                s.setDrawVerticalHighlightIndicator(false)
                s.scatterShape = ScatterChart.ScatterShape.CIRCLE
                s.scatterShapeSize = 10f
            }
            val scatterData = ScatterData()
            scatterData.addDataSet(blinkLeftScatterSet)
            scatterData.addDataSet(blinkRightScatterSet)
            c.data = scatterData
            c.invalidate()
            // This is where gotDataToSave is derived. An empty stream shows the no-data
            // placeholder and disables save and delete; any data hides the placeholder and enables
            // them.
            gotDataToSave = if (!DrasaLixService.blinkStream.isEmpty()) {
                findViewById<TextView>(org.drasalix.myopia.R.id.tv_no_data)?.hide()
                findViewById<ImageView>(org.drasalix.myopia.R.id.iv_no_data)?.hide()
                true
            } else {
                findViewById<TextView>(org.drasalix.myopia.R.id.tv_no_data)?.show()
                findViewById<ImageView>(org.drasalix.myopia.R.id.iv_no_data)?.show()
                false
            }
            findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_delete_data)?.isEnabled = gotDataToSave
            findViewById<ButtonCircular>(org.drasalix.myopia.R.id.bt_save_data)?.isEnabled = gotDataToSave
        }
    }

    private fun renderScreenState(screenState: BlinkCheckScreenState){
        when (screenState) {
            is BlinkCheckScreenState.OnClinicalBlinkStreamLoadedFromServer -> {

            }
            is BlinkCheckScreenState.OnHomeAloneAcuityLoadedFromServer -> {

            }
            is BlinkCheckScreenState.OnResultsUploadSuccess -> {

            }
            is BlinkCheckScreenState.OnResultsUploadError -> {

            }
            else -> {}
        }
    }

    /**
     * Skipped entirely while returning from calibration or a permission request. Otherwise, a
     * bound service gets the interface again and its current status is replayed through
     * handleServiceStatus, and an unbound screen binds instead.
     */
    override fun onResume() {
        if (!userReturnsFromPermissionOrActivityResult) {
            if (mBound) {
                if (drasaLixService != null) {
                    Utils.Log("Calling handleServiceStatusCodes() from onResume() in ActivityBlinkCheck")
                    drasaLixService!!.setServiceStateInterface(serviceStateInterface)
                    handleServiceStatus(drasaLixService!!.statusOrErrorCode)
                }
            } else {
                Utils.Log("Calling bindWithServiceConnection() from ActivityHomeChild on Resume()")
                bindWithServiceConnection()
            }
        }
        super.onResume()
    }

    /**
     * The service is stopped on pause only when it is bound, its camera is closed and no share
     * chooser was just opened. The flag is cleared on every pause, so it covers only the single
     * pause caused by the chooser.
     */
    override fun onPause() {
        if (mBound) {
            if (drasaLixService != null && !drasaLixService!!.isCameraOpen() && !saveDataDialogPoppedUp) stopService()
        }
        saveDataDialogPoppedUp = false
        super.onPause()
    }

    private fun showLoader() { findViewById<LinearLayout>(org.drasalix.myopia.R.id.ll_loader_fullscreen)?.show() }

    private fun hideLoader() { findViewById<LinearLayout>(org.drasalix.myopia.R.id.ll_loader_fullscreen)?.hide() }

    /**
     * Connection callbacks: a connection hides the status bar and a disconnection shows it.
     */
    override fun isConnected() { hideStatus() }

    override fun isDisconnected() { findViewById<StatusBar>(org.drasalix.myopia.R.id.sb_status_bar)?.show() }

    /**
     * Shows the message and registers a delegate that the status bar runs on its dismissal
     * callback.
     */
    fun showStatus(message: String, onDismissDelegate: Runnable) {
        findViewById<StatusBar>(org.drasalix.myopia.R.id.sb_status_bar)?.showMessage(message)
        findViewById<StatusBar>(org.drasalix.myopia.R.id.sb_status_bar)?.setUserInterfaceDelegate {
            onDismissDelegate.run()
        }
    }

    fun hideStatus() { findViewById<StatusBar>(org.drasalix.myopia.R.id.sb_status_bar)?.hide() }

}
