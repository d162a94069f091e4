/*
 * Shows one profile's detail screen: today's distance or light pie chart, a weekly tab, the
 * three-way protection switch, the daily time limit and the QR connection dialog. onCreate takes
 * the profile argument, overlays its cached protection and registers a local broadcast receiver.
 * onViewCreated attaches the view-model observers first, then builds the views and listeners, and
 * then either fetches the session or renders the profile and requests today's data. View-model
 * renders and broadcasts all go through onProfileInstantiatedOrUpdated. Archive and service data
 * meet in setPieChartData, and the chart is always rebuilt by clearPieChart followed by
 * updateHistogramPieChart. Protection and time-limit requests disable the controls through
 * showLoader until a render, failure or activity callback calls hideLoader.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.HealthyRecommendationsView
import org.drasalix.myopia.java.ui.InfoBar
import org.drasalix.myopia.java.ui.SingleCenterItem
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.ThreeWaySwitch
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.bounceOnce
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.setTextHoursAndMinutes
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.domain.models.ArchiveData
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Protection
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.presentation.dialogs.QRDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.TimeLimitDialog
import org.drasalix.myopia.kotlin.presentation.profile.weekly.WeeklyDataFragment
import org.drasalix.myopia.kotlin.presentation.qr.QRState

/**
 * Expects to be hosted by ProfileDetailActivity: several paths cast the activity softly and skip
 * work otherwise, but setProtectionModeSwitchPosition casts it hard.
 */
class ProfileDetailFragment : Fragment() {

    companion object {
        /**
         * Private argument key; the value 1 makes initializeUI open the QR dialog as soon as the
         * view is built.
         */
        private const val ARG_ACTION = "argAction"

        /**
         * Argument key for the parcelled profile; if it is missing, onCreate falls back to
         * Profile.empty(), and onViewCreated then fetches the session instead.
         */
        const val ARG_PROFILE = "argProfile"
        /**
         * Tag handed to the activity's updateToolbar in onResume.
         */
        const val ARG_TAG = "profileFragment"

        /**
         * Packs the profile and the action code into the arguments bundle; any action other than 1
         * has no extra effect.
         */
        fun newInstance(profile: Profile, action: Int): ProfileDetailFragment {
            return ProfileDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PROFILE, profile)
                    putInt(ARG_ACTION, action)
                }
            }
        }
    }

    /**
     * Koin-provided view model; its state, failure and hash LiveData are observed in initStates.
     */
    private val mViewModel: ProfileFragmentViewModel by viewModel()
    /**
     * Set in onCreate only when arguments exist; later replaced by the session render and the
     * settings broadcast, and partly updated in onProfileInstantiatedOrUpdated.
     */
    private lateinit var mProfile: Profile
    /**
     * Holds the dialog that QR hashes are pushed into; re-found by tag in initializeUI so a
     * recreated fragment still reaches a dialog that is already showing.
     */
    private var mQRDialog: QRDialog? = null
    private var timePickerDialog: TimeLimitDialog? = null

    /**
     * The lists actually drawn; setPieChartData picks them from the archive and service sources
     * below.
     */
    private var pieChartDataDistance: List<PieEntry>? = null
    private var pieChartDataLight: List<PieEntry>? = null
    /**
     * 0 selects distance data and labels, 1 selects light; the two image buttons set it.
     */
    private var currentHistogramType = 0
    /**
     * A new chart is created on every draw; clearPieChart removes the views from the container but
     * keeps this reference.
     */
    private var pieChart: PieChart? = null
    private var weeklyDataFragment: WeeklyDataFragment? = null
    /**
     * Last position confirmed by a profile render; sent with every putProtection call, as 0 while
     * still null.
     */
    private var currentThreeWaySwitchPosition: Int? = null
    /**
     * Only read for non-parent profiles, where true keeps the switch disabled; cleared on each
     * profile render.
     */
    private var childProtectionChangeRequestPending = false

    /**
     * Filled from the view model's today-habits render; index 0 of getPieChartData is distance and
     * 1 is light.
     */
    private var archiveDataDistance: List<PieEntry>? = null
    private var archiveDataLight: List<PieEntry>? = null
    private var screenTimeArchive = 0f

    /**
     * Filled only for the parent profile, from the activity's MeasurementStream in
     * onMeanValuesComputed.
     */
    private var serviceDataDistance: List<PieEntry>? = null
    private var serviceDataLight: List<PieEntry>? = null
    private var screenTimeService = 0f

    /**
     * Code of the last protection change requested, kept so onOverlayPermissionResult can send it
     * again.
     */
    private var protectionCode = 0L
    private var mAction = 0

    /**
     * The receiver is registered here and unregistered in onDestroy, so it outlives the view; its
     * handlers check view for null for that reason.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments at all, mProfile stays uninitialized and onViewCreated would fail on
        // it.
        arguments?.let { args ->
            val profile = args.getParcelable<Profile>(ARG_PROFILE)
                ?: Profile.empty()

            profile.apply {
                mProfile = this
                // The cached profile's protection replaces the parcelled one; if no profile is
                // cached under this code, protection becomes null.
                val profileCache = App.sharedPreferencesManager.getProfile(mProfile.code)
                mProfile.protection = profileCache?.protection
            }

            mAction = args.getInt(ARG_ACTION)
        }

        // Listens for the four local actions handled in broadcastReceiver at the end of the class.
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(broadcastReceiver,
                    IntentFilter().apply {
                        addAction("user_login")
                        addAction("user_logout")
                        addAction("protectionFromPetition")
                        addAction("broadcast_settings")
                    })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_detail, container, false)
    }

    /**
     * Order matters: observers are attached before any request is made, so the first results are
     * not missed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            App.firebaseAnalytics?.logEvent("fragment_profile", Bundle())
        }

        initStates()
        initializeUI()
        initListeners()

        // An empty profile gets its real data through the GetSession render, which then requests
        // today's data itself.
        if (mProfile.isEmpty()) {
            mViewModel.session()
        } else {
            onProfileInstantiatedOrUpdated(mProfile)
            // The profile on this device may already have a day stream in the activity; it is used
            // directly unless it is null or empty.
            if (thisIsParentProfile()) {
                val stream = (activity as? ProfileDetailActivity)?.requireTodayStream()
                if (stream == null || stream.size() == 0)
                    mViewModel.requestTodayHabitsData(mProfile)
                else
                    onMeanValuesComputed(stream)
            } else {
                // Other profiles always load today's data through the view model.
                mViewModel.requestTodayHabitsData(mProfile)
            }
        }
    }

    private fun initializeUI() {
        // Both dialogs are looked up by the same tags used when showing them, which lets them be
        // reattached after recreation.
        mQRDialog =
            childFragmentManager.findFragmentByTag("QRDialog") as? QRDialog

        timePickerDialog =
            parentFragmentManager.findFragmentByTag("timePicker") as? TimeLimitDialog

        // Hard cast: the layout must hold a WeeklyDataFragment at fr_data_history, otherwise this
        // throws.
        weeklyDataFragment = childFragmentManager.findFragmentById(R.id.fr_data_history) as WeeklyDataFragment

        if (mAction == 1)
            showQRDialog()

        // The overlay stays hidden until updateHistogramPieChart fades it in with a chart.
        requireView().findViewById<LinearLayout>(R.id.ll_charts_overlay)?.hide()

        // The content scroll view is shown for the profile on this device and for a child with its
        // own device; otherwise the not-connected panel is shown, and tapping it opens the QR
        // dialog.
        if (thisIsParentProfile()) {
            requireView().findViewById<ScrollView>(R.id.sv_profile_detail)?.show()
            requireView().findViewById<LinearLayout>(R.id.ll_not_connected)?.hide()
        } else {
            if (mProfile.hasOwnDeviceConnected()) {
                requireView().findViewById<InfoBar>(R.id.ib_data_status)?.show(
                    36,
                    getString(R.string.remote_data_explanation)
                )
                requireView().findViewById<ScrollView>(R.id.sv_profile_detail)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_not_connected)?.hide()
            } else {
                requireView().findViewById<ScrollView>(R.id.sv_profile_detail)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_not_connected)?.show()
                val llNotConnected = requireView().findViewById<LinearLayout>(R.id.ll_not_connected)
                llNotConnected?.setOnClickListener { showQRDialog() }
            }
        }
    }

    /**
     * Fills the center item with the most recently connected center; the click looks the center up
     * again at click time and passes 5 unchanged to the activity.
     */
    private fun updateCenterInformation() {
        (activity as? ProfileDetailActivity)?.let { pda ->
            requireView().findViewById<SingleCenterItem>(R.id.sci_current_center)?.setCenter(
                App.getMostRecentlyConnectedCenter()
            ) { pda.navigateToCentersDirectory(App.getMostRecentlyConnectedCenter(), 5) }
        }
    }

    private fun initListeners() {
        val onTimeClickListener = View.OnClickListener { showTimePickerDialog() }

        // Time Limit
        requireView().findViewById<ButtonCircular>(R.id.bt_time)?.setOnClickListener(onTimeClickListener)

        // On top of the care time text
        requireView().findViewById<TextView>(R.id.tv_time_limit_current)?.setOnClickListener(onTimeClickListener)

        // Bottom Navigation Bar
        requireView().findViewById<BottomNavigationView>(R.id.bnv_profile_tabs)?.let { bottomNavigationView ->
            bottomNavigationView.menu.findItem(R.id.action_connect_device).isVisible = !thisIsParentProfile()
            // Makes group 0 checkable with exclusive selection, so only one tab shows as selected.
            bottomNavigationView.menu.setGroupCheckable(0, true, true)
            // Returning true marks the tapped item as selected; unknown ids return false and
            // change nothing.
            bottomNavigationView.setOnItemSelectedListener { item ->
                when (item.itemId) {
                    // Only reachable for non-parent profiles, because the item is hidden for the
                    // profile on this device.
                    R.id.action_connect_device -> {
                        showQRDialog()
                        return@setOnItemSelectedListener true
                    }

                    // Asks the weekly fragment to load this profile's data, then swaps the visible
                    // container.
                    R.id.action_week -> {
                        weeklyDataFragment?.requestHabitsData(mProfile)
                        requireView().findViewById<LinearLayout>(R.id.ll_today_container)?.hide()
                        requireView().findViewById<LinearLayout>(R.id.ll_week_container)?.show()
                        return@setOnItemSelectedListener true
                    }

                    // The today container is shown before the chart is rebuilt, because
                    // updateHistogramPieChart returns early while that container is not visible.
                    R.id.action_today -> {
                        requireView().findViewById<LinearLayout>(R.id.ll_week_container)?.hide()
                        requireView().findViewById<LinearLayout>(R.id.ll_today_container)?.show()
                        clearPieChart()
                        updateHistogramPieChart()
                        return@setOnItemSelectedListener true
                    }
                }
                false
            }
        }


        // Copyright button
        requireView().findViewById<ImageView?>(R.id.bt_copyright)?.setOnClickListener {
            activity?.let {
                StyledDialog(
                    it,
                    0,
                    getString(R.string.app_author),
                    String.format(
                        Localization.gcl(),
                        getString(R.string.copyright),
                        it.packageManager.getPackageInfo(it.packageName, 0).versionName
                    ),
                    getString(R.string.close)
                )
            }
        }

        // Switches to distance: tints this button primary and the light button gray, then redraws
        // the chart from pieChartDataDistance.
        requireView().findViewById<ImageButton>(R.id.ib_distance)?.setOnClickListener { distanceButton ->
            currentHistogramType = 0
            (distanceButton as ImageButton).setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.primary
                )
            )
            requireView().findViewById<ImageButton>(R.id.ib_light)
                ?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.gray))
            clearPieChart()
            updateHistogramPieChart()
        }

        // Mirror of the distance handler: type 1, with the tints swapped, redraws from
        // pieChartDataLight.
        requireView().findViewById<ImageButton>(R.id.ib_light)?.setOnClickListener { lightButton ->
            currentHistogramType = 1
            (lightButton as ImageButton).setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.primary
                )
            )
            requireView().findViewById<ImageButton>(R.id.ib_distance)
                ?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.gray))
            clearPieChart()
            updateHistogramPieChart()
        }

        // Maps switch positions to protection types: 0 NONE, 1 FULL, 2 TIME; each branch stores
        // the code in protectionCode through also before sending it with the previous position.
        requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.setOnPositionChangedListener { position ->
            when (position) {
                0 -> {
                    Protection.sendProtectionChangedGaEvent(ProtectionType.NONE)
                    mViewModel.putProtection(App.currentUserAccount.userCode, mProfile
                            , ProtectionType.NONE.code.also { protectionCode = it }, currentThreeWaySwitchPosition ?: 0)
                }

                1 -> {
                    Protection.sendProtectionChangedGaEvent(ProtectionType.FULL)
                    mViewModel.putProtection(App.currentUserAccount.userCode, mProfile
                            , ProtectionType.FULL.code.also { protectionCode = it }, currentThreeWaySwitchPosition ?: 0)
                }

                2 -> {
                    Protection.sendProtectionChangedGaEvent(ProtectionType.TIME)
                    mViewModel.putProtection(App.currentUserAccount.userCode, mProfile
                            , ProtectionType.TIME.code.also { protectionCode = it }, currentThreeWaySwitchPosition ?: 0)
                }
            }

            // The switch and time controls stay disabled until a render, a failure or an activity
            // callback calls hideLoader.
            showLoader()
        }
    }

    /**
     * Called when the silent mode button is clicked
     */
    fun onSilentModeButtonClick() {
        // The activity can call this before onCreate has set the profile; in that case nothing is
        // sent.
        if (::mProfile.isInitialized) {
            // If current protection type is 'silent' for the current profile: user wants to disable it (change it to 'full' protection)
            if (mProfile.protectionType === ProtectionType.SILENT) {
                Protection.sendProtectionChangedGaEvent(ProtectionType.FULL)
                mViewModel.putProtection(App.currentUserAccount.userCode, mProfile, ProtectionType.FULL.code.also { protectionCode = it }, currentThreeWaySwitchPosition ?: 0)
            } else {
                // Otherwise: we're going to enable silent mode => update protection to 'silent'
                Protection.sendProtectionChangedGaEvent(ProtectionType.SILENT)
                mViewModel.putProtection(App.currentUserAccount.userCode, mProfile, ProtectionType.SILENT.code.also { protectionCode = it }, currentThreeWaySwitchPosition ?: 0)
            }

            // Both cases, show loader
            showLoader()
        }
    }

    /**
     * Invoked with the result of the 'draw over other apps' permission request
     *
     * @param permissionGranted if the permission is successfully granted
     */
    fun onOverlayPermissionResult(permissionGranted: Boolean) {
        // Uses the same previous-position fallback as the switch handler.
        if (permissionGranted) {
            // A denied permission sends nothing. A granted one resends the last requested code,
            // held in protectionCode.
            mViewModel.putProtection(App.currentUserAccount.userCode, mProfile, protectionCode, currentThreeWaySwitchPosition ?: 0)
        }
    }


    /**
     * Central renderer, reached from onViewCreated, the session and edit renders, and the settings
     * and petition broadcasts; it needs a live view.
     */
    private fun onProfileInstantiatedOrUpdated(profile: Profile) {
        // Info bar: hidden for the profile on this device; for a child it shows a remote-data note
        // if it has its own device, otherwise a tappable notice that opens the QR dialog.
        if (thisIsParentProfile()) {
            requireView().findViewById<InfoBar>(R.id.ib_data_status)?.hide()
        } else {
            if (mProfile.hasOwnDeviceConnected()) {
                requireView().findViewById<InfoBar>(R.id.ib_data_status)?.show(36, getString(R.string.remote_data_explanation))
            } else {
                requireView().findViewById<InfoBar>(R.id.ib_data_status)?.show(16, getString(R.string.without_device_title)) {
                    showQRDialog()
                }
            }
        }

        // Set the switch to the position matching the profile's protection type
        var newThreeWaySwitchPosition = 2
        // SILENT shares position 1 with FULL because the switch has only three positions; silent
        // mode is told apart by the activity's button title set below.
        when (profile.protectionType) {
            ProtectionType.NONE -> newThreeWaySwitchPosition = 0
            ProtectionType.FULL, ProtectionType.SILENT -> newThreeWaySwitchPosition = 1
            ProtectionType.TIME -> newThreeWaySwitchPosition = 2
        }

        // For the profile on this device the protection service runs locally: NONE stops it, and
        // any other type enables it, going through calibration first when the activity reports
        // that calibration is needed.
        if (thisIsParentProfile()) {
            if (profile.protectionType == ProtectionType.NONE) {
                (activity as? ProfileDetailActivity)?.stopService()
            } else {
                (activity as? ProfileDetailActivity)?.let {
                    if (it.isCalibrationRequired(it.getCalibrationFactors(profile))) {
                        // The flag tells the activity to enable protection once the calibration
                        // result comes back.
                        it.enableProtectionAfterCalibration = true
                        it.requestCalibrationResult.launch(CalibrationActivity.newIntent(it, profile))
                    } else {
                        Utils.Log("Calling enableProtection() from OnProfileUpdated in ProfileDetailFragment")
                        it.enableProtection()
                    }
                }
            }
            setProtectionModeSwitchPosition(newThreeWaySwitchPosition)
        } else {
            // Both branches move the switch after a 100 ms delay; only the child branch clears the
            // pending flag.
            setProtectionModeSwitchPosition(newThreeWaySwitchPosition)
            childProtectionChangeRequestPending = false
        }

        // Recorded right away, before the delayed switch move runs; later putProtection calls send
        // it as the previous position.
        currentThreeWaySwitchPosition = newThreeWaySwitchPosition

        (activity as? ProfileDetailActivity)?.let {
            // The activity's button offers to disable silent mode when it is active, and to enable
            // it otherwise.
            val title = if (profile.protectionType == ProtectionType.SILENT) getString(R.string.disable_silent_mode) else getString(R.string.enable_silent_mode)
            it.updateSilentModeButtonTitle(title)
        }

        // Shows dailyScreenTimeLimit through setTextHoursAndMinutes, converted to Float.
        requireView().findViewById<TextView>(R.id.tv_time_limit_current)?.setTextHoursAndMinutes(profile.dailyScreenTimeLimit.toFloat(), 0)

        // The edit callback opens profileEditFragment in the activity; this uses mProfile as it is
        // at this point.
        requireView().findViewById<HealthyRecommendationsView>(R.id.hrv_profile_configurations)?.setRecommendations(
            mProfile, App.getMostRecentlyConnectedCenter(),
            {
                (activity as? ProfileDetailActivity)?.navigateToFragment("profileEditFragment")
            },
            true,
            true
        )

        // Copies the incoming protection, and the time limit only when it is non-null, into
        // mProfile, so later requests and the time picker use current values.
        mProfile.protection = profile.protection

        profile.timeLimit?.let {
            mProfile.timeLimit = it
        }

        // Ends any loading started by putProtection or putTimeLimit and re-enables the controls.
        hideLoader()
    }

    private fun initStates() {
        // Bound to viewLifecycleOwner, so the observers stop when the view is destroyed and are
        // attached again with a new view.
        mViewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is ScreenState.Loading -> showLoader()
                is ScreenState.Render -> when (val renderState = state.renderState) {
                    is ProfileFragmentScreenState.GetSession -> {
                        // Uses the session account with the same code if there is one; otherwise
                        // the current mProfile is kept and rendered.
                        renderState.session.accounts.find { it.code == mProfile.code }?.let {
                            mProfile = it
                        }
                        onProfileInstantiatedOrUpdated(mProfile)
                        mViewModel.requestTodayHabitsData(mProfile)
                    }

                    is ProfileFragmentScreenState.OnTodayHabitsDataReceived -> {
                        // Archive side of today's data; its screen time is compared with the
                        // service's in setPieChartData.
                        val archiveData: ArchiveData = renderState.archiveData
                        screenTimeArchive = archiveData.getScreenTime()
                        archiveDataDistance = archiveData.getPieChartData(0)
                        archiveDataLight = archiveData.getPieChartData(1)
                        // Merge first, then remove the old chart, then draw, so the new chart
                        // reflects both sources.
                        setPieChartData()
                        clearPieChart()
                        updateHistogramPieChart()
                        hideLoader()
                    }

                    is ProfileFragmentScreenState.ErrorUpdatingThreeWay -> {
                        // A failed protection update moves the switch back to the position carried
                        // by the error state.
                        setProtectionModeSwitchPosition(renderState.lastThreeWay)
                        hideLoader()
                    }

                    is ProfileFragmentScreenState.OnProfileEdited -> onProfileInstantiatedOrUpdated(renderState.profile)

                    is ProfileFragmentScreenState.CenterUpdated -> {}

                    is ProfileFragmentScreenState.ShowNoCenterAssigned -> {}
                }

                else -> {}
            }
        }

        // hideLoader runs for every failure; a network failure then disables the controls again
        // through isDisconnected.
        mViewModel.failure.observe(viewLifecycleOwner) { failure ->
            hideLoader()
            when (failure) {
                is Failure.NetworkConnection -> isDisconnected()

                is Failure.ServerErrorCode ->
                    Toast.makeText(context, R.string.server_timeout_exception, Toast.LENGTH_LONG).show()

                is Failure.ServerException ->
                    Toast.makeText(context, R.string.server_timeout_exception, Toast.LENGTH_LONG).show()

                else -> {}
            }
        }

        // QR hashes built by the two handleQRBuild methods arrive here and are forwarded to the
        // open dialog.
        mViewModel.hash.observe(viewLifecycleOwner, ::updateHash)
    }

    /**
     * Called by the activity and by onViewCreated; ignored when the stream is null or when the
     * profile is not the one on this device.
     */
    fun onMeanValuesComputed(dayStream: MeasurementStream?) {
        Utils.Log("onMeanValuesComputed: stream: ${dayStream != null} parent profile: ${thisIsParentProfile()}")
        if (dayStream != null && thisIsParentProfile()) {
            // totalTimeMin becomes the service screen time that setPieChartData compares with the
            // archive's.
            screenTimeService = dayStream.totalTimeMin.toFloat()
            serviceDataDistance = dayStream.getPieChartData(0)
            serviceDataLight = dayStream.getPieChartData(1)

            setPieChartData()
            clearPieChart()
            updateHistogramPieChart()
        }
    }

    /**
     * Sets the protection mode switch position to a given position after a short delay.
     *
     * @param newPosition the position to set the switch
     */
    private fun setProtectionModeSwitchPosition(newPosition: Int) {
        // Does nothing if there is no activity or its delayHandler is null; the delay lets the
        // view settle before the icons animate.
        activity?.let {
            (it as ProfileDetailActivity).delayHandler?.postDelayed({
                // The view can be gone by the time the post runs, so the update is skipped.
                if (view == null) return@postDelayed
                // Each position activates and bounces its own icon and deactivates the other two.
                when (newPosition) {
                    0 -> {
                        requireView().findViewById<ImageView>(R.id.iv_protection_none)?.isActivated = true
                        requireView().findViewById<ImageView>(R.id.iv_protection_none)?.bounceOnce(resources.displayMetrics)
                        requireView().findViewById<ImageView>(R.id.iv_protection_full)?.isActivated = false
                        requireView().findViewById<ImageView>(R.id.iv_protection_time)?.isActivated = false
                    }

                    1 -> {
                        requireView().findViewById<ImageView>(R.id.iv_protection_none)?.isActivated = false
                        requireView().findViewById<ImageView>(R.id.iv_protection_full)?.isActivated = true
                        requireView().findViewById<ImageView>(R.id.iv_protection_full)?.bounceOnce(resources.displayMetrics)
                        requireView().findViewById<ImageView>(R.id.iv_protection_time)?.isActivated = false
                    }

                    2 -> {
                        requireView().findViewById<ImageView>(R.id.iv_protection_none)?.isActivated = false
                        requireView().findViewById<ImageView>(R.id.iv_protection_full)?.isActivated = false
                        requireView().findViewById<ImageView>(R.id.iv_protection_time)?.isActivated = true
                        requireView().findViewById<ImageView>(R.id.iv_protection_time)?.bounceOnce(resources.displayMetrics)
                    }
                }

                (it as ProfileDetailActivity).let { pda ->
                    if (!pda.isFinishing && !pda.isDestroyed) {
                        // The overlay permission button is enabled only at position 0 and only
                        // while the activity is still alive.
                        pda.enableOverlayPermissionButton(newPosition == 0)
                    }
                }
                // The switch itself is moved last, after the icons.
                requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.setPosition(newPosition)
            }, 100L)
        }
    }

    /**
     * Decides whether hideLoader and isConnected may re-enable the switch.
     */
    private fun isProtectionModeSwitchEnabled(): Boolean {
        return if (thisIsParentProfile()) {
            val pda = activity as? ProfileDetailActivity ?: return false
            val status = pda.getServiceStatusCode() ?: return false
            // For the profile on this device, the switch is enabled only for these four service
            // status codes; a null status or another host activity keeps it disabled.
            status == 19 || status == 20
                    || status == 21 || status == 22
        } else {
            // For a child profile, the switch is enabled unless a change request is pending.
            !childProtectionChangeRequestPending
        }
    }

    /**
     * Show the QR Dialog for a given profile
     */
    private fun showQRDialog() {
        // Each call builds a new dialog and replaces mQRDialog, so later hashes go to the newest
        // dialog; nothing is shown while the activity is finishing or destroyed.
        activity?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                mQRDialog = QRDialog.newInstance(
                    mProfile.getNameOrAlias(getString(R.string.connect)),
                    mProfile.image, QRDialog.TypeQR.CHILD, mProfile.ownDevice
                )

                if (mQRDialog != null) {
                    context?.let {
                        App.firebaseAnalytics?.logEvent("show_qr", Bundle().apply {
                            putString("type", "connect")
                        })
                    }
                    // Uses the child fragment manager and the tag that initializeUI looks up.
                    mQRDialog?.show(childFragmentManager, "QRDialog")
                }
            }
        }
    }

    /**
     * Show the TimePicker Dialog for a given profile
     */
    private fun showTimePickerDialog() {
        // Prefilled with the profile's current and recommended limits and shown in the parent
        // fragment manager under the tag that initializeUI looks up.
        timePickerDialog = TimeLimitDialog.newInstance(mProfile.dailyScreenTimeLimit, mProfile.recommendedTimeLimit)
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                timePickerDialog?.show(parentFragmentManager, "timePicker")
            }
        }
    }

    /**
     * Only Render states carry a hash; all other screen states are ignored.
     */
    private fun updateHash(screenState: ScreenState<QRState>) {
        if (screenState is ScreenState.Render)
            renderHash(screenState.renderState)
    }

    /**
     * A child QR and a supervisor-attach QR both end up in the same dialog; other QR states and a
     * missing dialog do nothing.
     */
    private fun renderHash(renderState: QRState) {
        if (renderState is QRState.ShowQRChild)
            mQRDialog?.setHash(renderState.qrChild)
        else if (renderState is QRState.ShowQRAttachSupervisor)
            mQRDialog?.setHash(renderState.qrSupervisor)
    }

    /**
     * The validity window runs from now to now plus a fixed 4320000 ms; the two clock reads are
     * separate calls, so the ends can differ by a few milliseconds.
     */
    fun handleQRBuildChildCall() {
        mViewModel.buildChildHash(
            App.currentUserAccount.userCode,
            App.currentUserAccount.secret,
            System.currentTimeMillis(),
            System.currentTimeMillis() + 4320000L, mProfile.code
        )
    }

    /**
     * Sends nothing when the profile has no hash.
     */
    fun handleQRBuildSupervisorAttach() {
        mProfile.hash?.let {
            mViewModel.buildSupervisorChildHash(
                getString(R.string.app_name),
                it,
                System.currentTimeMillis(),
                System.currentTimeMillis() + 4320000L
            )
        }
    }

    /**
     * If neither source is present, the shown lists keep their previous values.
     */
    private fun setPieChartData() {
        // Without both data sources, use whichever one is available

        if (archiveDataDistance == null || serviceDataDistance == null) {
            if (archiveDataDistance != null) {
                pieChartDataDistance = archiveDataDistance
                pieChartDataLight = archiveDataLight
            } else if (serviceDataDistance != null) {
                pieChartDataDistance = serviceDataDistance
                pieChartDataLight = serviceDataLight
            }
            return
        }

        // With both data sources, merge them when the archive covers more screen time,
        // otherwise use the service data only

        if (screenTimeArchive > screenTimeService) {
            // The merge reads exactly indexes 0 to 3, so both lists need at least four entries;
            // extra entries are dropped.
            pieChartDataDistance =
                archiveDataDistance?.let { arch ->
                    serviceDataDistance?.let { serv ->
                        listOf(
                            PieEntry(serv[0].value + arch[0].value, ""),
                            PieEntry(serv[1].value + arch[1].value, ""),
                            PieEntry(serv[2].value + arch[2].value, ""),
                            PieEntry(serv[3].value + arch[3].value, ""),
                        )
                    }
                }
            // Light lists are merged only when both exist; otherwise pieChartDataLight keeps its
            // previous value.
            archiveDataLight?.let { arch ->
                serviceDataLight?.let { serv ->
                    pieChartDataLight =
                        listOf(
                            PieEntry(serv[0].value + arch[0].value, ""),
                            PieEntry(serv[1].value + arch[1].value, ""),
                            PieEntry(serv[2].value + arch[2].value, ""),
                            PieEntry(serv[3].value + arch[3].value, ""),
                        )
                }
            }
        } else {
            pieChartDataDistance = serviceDataDistance
            pieChartDataLight = serviceDataLight
        }
    }

    /**
     * Updates today's pie chart histogram, showing the time spent at different ranges of
     * distance to the device or ambient light, depending on the active histogram type
     */
    private fun updateHistogramPieChart() {

        // Skipped while the today tab is hidden; the today tab handler and onResume redraw it
        // later.
        if (requireView().findViewById<LinearLayout>(R.id.ll_today_container)?.visibility != View.VISIBLE)
            return

        context?.let { context ->

            if (pieChartDataDistance == null || pieChartDataLight == null)
                return

            // Only NullPointerException is caught; it is logged and the chart is left as it
            // stands.
            try {
                // Each call adds a new chart to the container; only when no chart existed yet does
                // it start fully transparent before fadeIn.
                if (pieChart != null) {
                    pieChart = PieChart(context)
                    requireView().findViewById<LinearLayout>(R.id.ll_measurementHistoryCharts)?.addView(pieChart)
                } else {
                    pieChart = PieChart(context)
                    requireView().findViewById<LinearLayout>(R.id.ll_measurementHistoryCharts)?.addView(pieChart)
                    pieChart?.alpha = 0.0f
                }

                // Six colors: the first two paint the no-data placeholder, and the last four,
                // after drop(2), paint the four range slices in order.
                var colorData = listOf(
                    ContextCompat.getColor(context, R.color.lightGray),
                    ContextCompat.getColor(context, R.color.gray),
                    ContextCompat.getColor(context, R.color.few),
                    ContextCompat.getColor(context, R.color.pack),
                    ContextCompat.getColor(context, R.color.horde),
                    ContextCompat.getColor(context, R.color.primaryLightest)
                )

                var pieChartData = emptyList<PieEntry>()

                // Sets the four range labels for the active type; the data pick returns early if
                // that list turns null.
                when (currentHistogramType) {
                    0 -> {
                        requireView().findViewById<TextView>(R.id.tv_pie_label_1)?.text =
                            getString(R.string.glued_to_screen)
                        requireView().findViewById<TextView>(R.id.tv_pie_label_2)?.text =
                            getString(R.string.a_little_too_close)
                        requireView().findViewById<TextView>(R.id.tv_pie_label_3)?.text =
                            getString(R.string.healthy_effort)
                        requireView().findViewById<TextView>(R.id.tv_pie_label_4)?.text =
                            getString(R.string.device_on_table)

                        pieChartData = pieChartDataDistance ?: return
                    }

                    1 -> {
                        requireView().findViewById<TextView>(R.id.tv_pie_label_1)?.text =
                            getString(R.string.candle_light)
                        requireView().findViewById<TextView>(R.id.tv_pie_label_2)?.text =
                            getString(R.string.a_little_too_dark)
                        requireView().findViewById<TextView>(R.id.tv_pie_label_3)?.text =
                            getString(R.string.well_lit_room)
                        requireView().findViewById<TextView>(R.id.tv_pie_label_4)?.text =
                            getString(R.string.light_outdoors)
                        pieChartData = pieChartDataLight ?: return
                    }
                }

                // Sums all entries for the total and writes the first four into their range texts;
                // for example [30,60,90,0] gives a total of 180.
                var accumulator = 0f
                pieChartData.onEachIndexed { index, pieEntry ->
                    accumulator += pieEntry.value
                    when (index) {
                        0 -> requireView().findViewById<TextView>(R.id.tv_pie_range_1)?.setTextHoursAndMinutes(pieEntry.value, 0)
                        1 -> requireView().findViewById<TextView>(R.id.tv_pie_range_2)?.setTextHoursAndMinutes(pieEntry.value, 0)
                        2 -> requireView().findViewById<TextView>(R.id.tv_pie_range_3)?.setTextHoursAndMinutes(pieEntry.value, 0)
                        3 -> requireView().findViewById<TextView>(R.id.tv_pie_range_4)?.setTextHoursAndMinutes(pieEntry.value, 0)
                    }
                }


                // A zero total shows the no-data text and draws two equal slices in the first two
                // colors, so an empty ring is still visible.
                if (accumulator == 0f) {
                    requireView().findViewById<TextView>(R.id.tv_screen_time)?.text =
                        getString(R.string.no_data)

                    pieChartData = listOf(
                        PieEntry(1f, String.empty()),
                        PieEntry(1f, String.empty())
                    )
                } else {
                    colorData = colorData.drop(2)
                    requireView().findViewById<TextView>(R.id.tv_screen_time)
                        ?.setTextHoursAndMinutes(accumulator, 0)
                }

                val pieDataSet = PieDataSet(pieChartData, String.empty())
                pieDataSet.colors = colorData
                pieDataSet.setDrawValues(false)

                pieChart?.setHoleColor(ContextCompat.getColor(context, R.color.white))
                pieChart?.setDrawEntryLabels(false)
                pieChart?.isTouchEnabled = false
                pieChart?.setDrawRoundedSlices(true)
                // MPAndroidChart takes the hole radius as a percentage of the chart radius, so 85
                // leaves a thin ring.
                pieChart?.holeRadius = 85f
                // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the height is 220 dp converted to
                // pixels.
                pieChart?.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    TypedValue.applyDimension(1, 220f, resources.displayMetrics).toInt()
                )

                // Description, legend and entry labels are off because the labels and durations
                // live in the text views set above.
                pieChart?.description = null
                pieChart?.legend?.isEnabled = false

                val pieData = PieData(pieDataSet)

                pieChart?.data = pieData
                pieChart?.invalidate()
                pieChart?.fadeIn()
                // The overlay hidden in initializeUI fades in along with the chart.
                requireView().findViewById<LinearLayout>(R.id.ll_charts_overlay)?.fadeIn()
            } catch (e: NullPointerException) {
                // Null pointer exceptions while building the chart are only logged
                Utils.Log("Pie chart null pointer exception: " + e.message)
            }
        }
    }

    /**
     * Clear the pie chart and remove every child of its container
     */
    private fun clearPieChart() {
        // Only acts when a chart was created; it removes every view in the container, including
        // charts added by earlier draws, but keeps the pieChart reference.
        pieChart?.let {
            pieChart?.clear()
            requireView().findViewById<LinearLayout>(R.id.ll_measurementHistoryCharts)?.removeAllViews()
        }
    }

    /**
     * Sends a new daily time limit for the profile.
     *
     * @param timeLimit the new time limit
     */
    fun onTimeLimitUpdated(timeLimit: Int) {
        // The limit is sent as the decimal string of the Int; the controls stay disabled until a
        // render or failure calls hideLoader.
        showLoader()
        mViewModel.putTimeLimit(App.currentUserAccount.userCode, mProfile, timeLimit.toString())
    }

    private fun hideLoader() {
        // The switch is re-enabled only if isProtectionModeSwitchEnabled allows it; the time
        // controls are always re-enabled.
        requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.isEnabled = isProtectionModeSwitchEnabled()
        requireView().findViewById<TextView>(R.id.tv_time_limit_current)?.isEnabled = true
        requireView().findViewById<ButtonCircular>(R.id.bt_time)?.isEnabled = true
        (activity as? ProfileDetailActivity)?.hideLoader()
    }

    private fun showLoader() {
        // Disables the same three controls that hideLoader restores and shows the activity's
        // loader.
        requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.isEnabled = false
        requireView().findViewById<TextView>(R.id.tv_time_limit_current)?.isEnabled = false
        requireView().findViewById<ButtonCircular>(R.id.bt_time)?.isEnabled = false
        (activity as? ProfileDetailActivity)?.showLoader()
    }

    /**
     * Restores the switch to its current position once protection is enabled
     */
    fun onProtectionEnabled() {
        // Re-applies the last confirmed position; if no profile has been rendered yet, only the
        // loader is hidden.
        currentThreeWaySwitchPosition?.let {
            setProtectionModeSwitchPosition(it)
        }

        hideLoader()
    }

    /**
     * Moves the switch to the 'none' position once protection is disabled
     */
    fun onProtectionDisabled() {
        // Forces the 'none' position whatever the stored position is;
        // currentThreeWaySwitchPosition is left unchanged.
        setProtectionModeSwitchPosition(0)
        hideLoader()
    }

    /**
     * Disables the controls and shows the loader while protection is initializing
     */
    fun onProtectionInitializing() {
        showLoader()
    }

    /**
     * Disables the controls while there is no connection
     */
    fun isDisconnected() {
        // Like showLoader, but it also disables the bottom tabs and leaves the activity's loader
        // alone.
        requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.isEnabled = false
        requireView().findViewById<TextView>(R.id.tv_time_limit_current)?.isEnabled = false
        requireView().findViewById<ButtonCircular>(R.id.bt_time)?.isEnabled = false
        requireView().findViewById<BottomNavigationView>(R.id.bnv_profile_tabs)?.isEnabled = false
    }

    /**
     * Enables the controls again once connected
     */
    fun isConnected() {
        // Reverses isDisconnected, with the switch still subject to isProtectionModeSwitchEnabled.
        requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.isEnabled = isProtectionModeSwitchEnabled()
        requireView().findViewById<TextView>(R.id.tv_time_limit_current)?.isEnabled = true
        requireView().findViewById<ButtonCircular>(R.id.bt_time)?.isEnabled = true
        requireView().findViewById<BottomNavigationView>(R.id.bnv_profile_tabs)?.isEnabled = true
    }

    /**
     * True only for the profile that is current on this device and flagged as parent; that profile
     * runs protection locally and uses the activity's stream.
     */
    private fun thisIsParentProfile(): Boolean = mProfile.code == App.currentProfile.code && mProfile.isParentProfile

    override fun onPause() {
        super.onPause()
        // The chart views are removed on pause, and onResume rebuilds them.
        clearPieChart()
    }

    /**
     * Refreshes the toolbar, the center item and the chart before calling super.
     */
    override fun onResume() {
        (activity as? ProfileDetailActivity)?.updateToolbar(ARG_TAG)
        updateCenterInformation()
        clearPieChart()
        updateHistogramPieChart()
        super.onResume()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(broadcastReceiver) }
        super.onDestroy()
    }

    fun onBackPressed(): Boolean {
        // Always reports the back press as handled.
        return true
    }

    /**
     * Handles the login, logout, settings and protection petition broadcasts
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Can fire while the fragment has no view, because it is registered from onCreate to
        // onDestroy.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "user_logout" -> mViewModel.session()

                "user_login" -> {
                    // After a login the session is fetched again, a success dialog is created, the
                    // QR dialog is dismissed, and the connected layout is shown if a view exists.
                    mViewModel.session()

                    StyledDialog(activity as? ProfileDetailActivity,
                        2,
                        getString(R.string.child_connection_success_dialog_title),
                        getString(R.string.child_connection_success_dialog_text),
                        getString(R.string.got_it))

                    mQRDialog?.dismiss()
                    if (view == null) return
                    requireView().findViewById<InfoBar>(R.id.ib_data_status)?.show(36,
                        getString(R.string.remote_data_explanation))
                    requireView().findViewById<ScrollView>(R.id.sv_profile_detail)?.show()
                    requireView().findViewById<LinearLayout>(R.id.ll_not_connected)?.hide()
                }

                "broadcast_settings" -> {
                    // The settings broadcast replaces mProfile with the app's current profile and
                    // renders it only while a view exists.
                    mProfile = App.currentProfile
                    if (view != null) onProfileInstantiatedOrUpdated(mProfile)
                }

                "protectionFromPetition" -> {
                    // Reacts only to a petition for this profile's code, with 0 used when the
                    // extra is missing, and renders the cached profile if one is stored.
                    if (view != null && intent.getIntExtra("child_id", 0) == mProfile.code) {
                        App.sharedPreferencesManager.getProfile(mProfile.code)?.let { oProfile ->
                            onProfileInstantiatedOrUpdated(oProfile)
                        }
                    }
                }
            }
        }
    }
}
