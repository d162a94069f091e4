/*
 * Shows one profile's detail screen or edit screen in a single container, and forwards
 * protection-service, connectivity, dialog and menu events to whichever of those fragments is
 * showing. onCreate works out which screen to open and which profile to use: from a notification
 * action intent, from an intent extra, or from the app's current profile. It then registers
 * observers and the service callback, starts the service connection, builds the toolbar and shows
 * the fragment. currentFragmentTag is the shared key that drives fragment lookup, menu visibility
 * and callback routing; navigateToFragment sets it, and it is saved and restored across
 * recreation. Logout goes through the view model, whose LogoutSuccessful state signs the user out
 * and restarts the task at AccessActivity.
 */
package org.drasalix.myopia.kotlin.presentation.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.fadeOut
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.homeNavigationReplace
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.data.MeasurementStream
import org.drasalix.myopia.kotlin.data.server.NetworkHandler
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.framework.OptionNotificationWorkerDataManager
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationActivity
import org.drasalix.myopia.kotlin.presentation.centers.CenterDirectoryFragment
import org.drasalix.myopia.kotlin.presentation.dialogs.QRDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.TimeLimitDialog
import org.drasalix.myopia.kotlin.service.DrasaLixService

/**
 * Hosts the profile fragments and implements the QR and time-limit dialog callbacks, which it
 * passes on to the fragment tagged "profileFragment".
 */
class ProfileDetailActivity: DrasaLixActivity(), QRDialog.OnHandleQRCall, TimeLimitDialog.AdjustTimeLimitInterface {

    private val mViewModel: ProfileDetailActivityViewModel by viewModel()
    private lateinit var mProfile: Profile
    /**
     * Key used to find the shown fragment and to choose menu visibility. navigateToFragment sets
     * it to "profileFragment" or "profileEditFragment"; "centerDirectoryFragment" is only matched
     * in the connectivity callbacks.
     */
    private var currentFragmentTag: String = "profileFragment"
    /**
     * Read from the intent and passed to ProfileDetailFragment.newInstance; the value 57 also
     * triggers the analytics event in onCreate.
     */
    private var currentFragmentAction: Int = 0
    /**
     * Only updateUI changes this, and only when the profile fragment has a view; onFaceDetected
     * reads it so the UI is enabled once rather than on every detection.
     */
    private var uiEnabled: Boolean = false

    /**
     * The menu item references stay null until onCreateOptionsMenu runs, so any updateToolbar call
     * made before that leaves the menu unchanged.
     */
    private var menuItemEditProfile: MenuItem?= null
    private var menuItemCalibration: MenuItem?= null
    private var menuSilentMode: MenuItem?= null
    private var menuItemOverlayPermission: MenuItem?= null
    private var menuItemAboutCenters: MenuItem?= null
    private var logoutMenuItem: MenuItem?= null

    /**
     * Injected by Koin; the sign-in client built from it in onCreate is used only to sign out
     * after a successful logout.
     */
    private val gso: GoogleSignInOptions by inject()
    private lateinit var googleSignInClient: GoogleSignInClient

    companion object Factory {
        const val ARG_PROFILE = "argProfile"
        const val ARG_FRAGMENT_TAG_TO_DISPLAY = "argPage"
        const val ARG_ACTION = "argAction"
        const val ACTION_NONE = 0
        const val ACTION_SHOW_QR = 1

        /**
         * A null profile is put into the extras as is; onCreate then falls back to
         * App.currentProfile and then Profile.empty(). A null action is stored as ACTION_NONE.
         */
        fun newIntent(context: Context, profile: Profile?, fragmentTag: String = "profileFragment", action: Int? = null): Intent =
            Intent(context, ProfileDetailActivity::class.java).also {
                it.putExtras(Bundle().apply {
                    putParcelable(ARG_PROFILE, profile)
                    putString(ARG_FRAGMENT_TAG_TO_DISPLAY, fragmentTag)
                    putInt(ARG_ACTION, action ?: ACTION_NONE)
                })
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // A saved tag takes precedence over the intent extra, so recreating the activity returns
        // to the screen that was open; "profileFragment" is the default.
        currentFragmentTag = savedInstanceState?.getString(ARG_FRAGMENT_TAG_TO_DISPLAY) ?: intent.getStringExtra(ARG_FRAGMENT_TAG_TO_DISPLAY) ?: "profileFragment"
        // Unlike the tag, the action is always read from the intent and is never saved.
        currentFragmentAction = intent.getIntExtra(ARG_ACTION, ACTION_NONE)

        if(intent.action in listOf(
                "org.drasalix.myopia.kotlin.framework.action.CANCEL_NOTIFICATION",
                "org.drasalix.myopia.kotlin.framework.action.ACCEPT_UNPROTECTION",
                "org.drasalix.myopia.kotlin.framework.action.ACCEPT_LOGOUT",
                "org.drasalix.myopia.kotlin.framework.action.ACCEPT_PROTECTION",
                "org.drasalix.myopia.kotlin.framework.action.ACCEPT_RECALIBRATION"
        )){
            // For notification actions, the profile and the worker arguments come from the
            // "action_id" bundle extra; if that bundle is absent, mProfile is never assigned.
            val args = intent.getBundleExtra("action_id")
            if(args != null){
                // Picks the account whose code equals the bundle's "element_id" and otherwise uses
                // App.currentProfile.
                mProfile = App.sharedPreferencesManager.userDataAccount?.accounts?.firstOrNull { it.code == args.getInt("element_id") } ?: App.currentProfile
                // Stores the intent action in the same bundle under "action_id" before the upload
                // worker receives it.
                args.putString("action_id", intent.action)
                OptionNotificationWorkerDataManager.runUploadWorker(args, this)
            }
        }
        else {
            mProfile = intent.getParcelableExtra(ARG_PROFILE) ?: App.currentProfile ?: Profile.empty()
        }
        // Finishes before any UI or observer setup when no profile was assigned, because
        // everything below reads mProfile.
        if(!::mProfile.isInitialized){
            finish()
            return
        }

        // Opened from the monthly profile habits notification
        if(currentFragmentAction == 57){
            App.firebaseAnalytics?.logEvent("notification_clicked", Bundle().apply {
                putString("type", "monthly_profile_habits")
                putInt("id", mProfile.code)
            })
        }

        // configureObservers assigns serviceStateInterface, so it is already in place when
        // initializeRegularServiceConnection runs; configureUI comes last because it needs
        // mProfile.
        configureObservers()
        initializeRegularServiceConnection()
        configureUI()

        // An overlay-permission result reaches the detail fragment only while it is the current
        // screen, as a fresh permission check; calibration results are ignored here.
        setRequestActivityResultListener(object: DrasaLixActivity.RequestActivityResultInterface {
            override fun onOverlayPermissionResult(result: ActivityResult) {
                if(currentFragmentTag == "profileFragment") {
                    (supportFragmentManager.findFragmentByTag(currentFragmentTag) as? ProfileDetailFragment)?.onOverlayPermissionResult(PermissionManager.checkOverlayPermission(this@ProfileDetailActivity))
                }
            }

            override fun onCalibrationResult(result: ActivityResult) { }
        })
    }

    private fun configureObservers(){
        mViewModel.state.observe(this, ::updateScreenState)
        // Protection enable and disable events are moved onto the UI thread before they touch
        // views; only an enable event refreshes the fragment's protection-enabled actions, and
        // only while the detail screen is shown.
        serviceStateInterface = object: DrasaLixService.ServiceStateInterface {
            override fun onProtectionEnabled() {
                Utils.Log("onProtectionEnabled()")
                runOnUiThread {
                    updateUI(true)
                    if(currentFragmentTag == "profileFragment"){
                        performActionsOnProtectionEnabled()
                    }
                }
            }

            override fun onProtectionDisabled() {
                Utils.Log("onProtectionDisabled()")
                runOnUiThread { updateUI(false) }
            }

            override fun onFaceDetected(distance: Float, light: Float) {
                // Enables the UI on the first detection after a disable; later detections do
                // nothing while uiEnabled stays true.
                runOnUiThread { if(!uiEnabled) { updateUI(true) } }
            }

            override fun onMeanValuesComputed(dayStream: MeasurementStream) {
                // Daily mean values are forwarded only while the detail fragment is current; on
                // the edit screen they are dropped.
                if(currentFragmentTag == "profileFragment") {
                    (supportFragmentManager.findFragmentByTag(currentFragmentTag) as? ProfileDetailFragment)?.onMeanValuesComputed(dayStream)
                }
            }

            override fun onUpdateInterface(enableUI: Boolean) {
                Utils.Log("Calling enableUI($enableUI) from onUpdateInterface() in ProfileDetailActivity")
                updateUI(enableUI)
            }

            override fun onError(errorCode: Int) {
                Utils.Log("Calling handleServiceStatusCodes() from onError()")
                // The second argument is true only for error codes 21 and 22 and false for every
                // other code.
                handleServiceStatus(errorCode, (errorCode == 22 || errorCode == 21))
            }
        }
    }

    private fun updateScreenState(screenState: ScreenState<ProfileDetailActivityScreenState>) {
        // Hides the loader first, so every state except Loading ends with it hidden; render states
        // other than LogoutSuccessful change nothing.
        hideLoader()
        when(screenState) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> {
                when(screenState.renderState) {
                    is ProfileDetailActivityScreenState.LogoutSuccessful -> {
                        // After logout, the activity broadcasts "logout_requested", signs out of
                        // Google, then starts AccessActivity with CLEAR_TASK and NEW_TASK so no
                        // earlier screen stays on the back stack.
                        sendBroadcast(Intent("logout_requested"))
                        googleSignInClient.signOut()
                        startActivity(Intent(this, AccessActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK })
                    }
                }
            }
        }
    }

    private fun configureUI() {
        configureToolbar()
        navigateToFragment(currentFragmentTag)
    }

    private fun configureToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_profile))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The default title is cleared because the profile name is shown in tv_toolbar_title.
        supportActionBar?.title = ""

        // Shows the profile's name or alias, with the "profile" string as fallback.
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = mProfile.getNameOrAlias(getString(R.string.profile))
        findViewById<Toolbar>(R.id.toolbar_profile).overflowIcon?.setTint(getColor(R.color.black))

        findViewById<UserAvatar>(R.id.ua_toolbar_avatar).setImageFromString(this, mProfile.image)
        // This click listener is later replaced by updateToolbar, which turns it into a no-op
        // while offline and restores it when online.
        findViewById<UserAvatar>(R.id.ua_toolbar_avatar).setOnClickListener { navigateToFragment("profileEditFragment") }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // After keeping references to the items, updateToolbar applies visibility and enabled
        // state for the current tag, because the menu may be created after the fragment has
        // already been chosen.
        menuInflater.inflate(R.menu.profile_menu, menu)
        menuItemEditProfile = menu?.findItem(R.id.action_edit_profile)
        menuItemCalibration = menu?.findItem(R.id.action_calibration)
        menuSilentMode = menu?.findItem(R.id.action_silent_mode)
        menuItemOverlayPermission = menu?.findItem(R.id.action_overlay)
        logoutMenuItem = menu?.findItem(R.id.action_logout)

        updateToolbar(currentFragmentTag)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_calibration -> {
                // When calibration is required, it launches at once; otherwise a confirmation
                // dialog launches it on the positive button and does nothing on the negative one.
                if(isCalibrationRequired(getCalibrationFactors(mProfile))){
                    requestCalibrationResult.launch(CalibrationActivity.newIntent(this, mProfile))
                }
                else {
                    StyledDialog(
                        this,
                        1,
                        { requestCalibrationResult.launch(CalibrationActivity.newIntent(this, mProfile)) },
                        { },
                        getString(R.string.request_calibration_dialog_title),
                        getString(R.string.calibration_dialog_message),
                        getString(R.string.yes_please),
                        getString(R.string.no_thanks)
                    )
                }
                true
            }
            R.id.action_edit_profile -> {
                navigateToFragment("profileEditFragment")
                true
            }
            R.id.action_overlay -> {
                // Acts only on the detail screen and only while the item is enabled;
                // enableOverlayPermissionButton controls that enabled state.
                if(currentFragmentTag == "profileFragment" && menuItemOverlayPermission?.isEnabled == true) {
                    showOverlayPermissionExplanationDialog()
                }
                true
            }
            R.id.action_silent_mode -> {
                if(currentFragmentTag == "profileFragment") {
                    (supportFragmentManager.findFragmentByTag(currentFragmentTag) ?: return true).run { (this as ProfileDetailFragment).onSilentModeButtonClick() }
                }
                true
            }
            R.id.action_logout -> {
                // The view model logout runs only from the confirmation callback; its result
                // arrives through updateScreenState.
                confirmLogout { mViewModel.logout(this) }
                true
            }
            android.R.id.home -> { onBackPressed(); true }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Replaces the content of R.id.frmMain by tag and uses mProfile unless another profile is
     * passed; the detail fragment also receives the launch action.
     */
    fun navigateToFragment(fragmentTag: String, profile: Profile = mProfile) {
        when(fragmentTag) {
            "profileFragment" -> supportFragmentManager.homeNavigationReplace(ProfileDetailFragment.newInstance(profile, currentFragmentAction), "profileFragment", R.id.frmMain)
            "profileEditFragment" -> supportFragmentManager.homeNavigationReplace(ProfileEditFragment.newInstance(profile), "profileEditFragment", R.id.frmMain)
        }
        currentFragmentTag = fragmentTag
    }

    /**
     * Visibility is chosen by tag first, then enabled state by connectivity. For example, offline
     * on the detail screen, edit, calibration, silent mode and logout stay visible but disabled,
     * while the overlay item keeps its enabled state.
     */
    fun updateToolbar(fragmentTag: String){
        when (fragmentTag) {
            "profileFragment" -> {
                menuItemEditProfile?.isVisible = true
                menuItemAboutCenters?.isVisible = false
                menuItemCalibration?.isVisible = true
                menuItemOverlayPermission?.isVisible = true

                // Silent mode is offered only on the detail screen, and only when research mode is
                // enabled.
                menuSilentMode?.isVisible = App.sharedPreferencesManager.researchModeEnabled
                logoutMenuItem?.isVisible = true
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            "profileEditFragment" -> {
                menuItemEditProfile?.isVisible = false
                menuItemAboutCenters?.isVisible = false
                menuItemCalibration?.isVisible = false
                menuItemOverlayPermission?.isVisible = true
                menuSilentMode?.isVisible = false
                logoutMenuItem?.isVisible = false
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }

        if(!NetworkHandler(this).isConnected)
        {
            menuItemEditProfile?.isEnabled = false
            logoutMenuItem?.isEnabled = false
            menuItemCalibration?.isEnabled = false
            menuSilentMode?.isEnabled = false
            findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setOnClickListener { }
        }
        else
        {
            menuItemEditProfile?.isEnabled = true
            logoutMenuItem?.isEnabled = true
            menuItemCalibration?.isEnabled = true
            menuSilentMode?.isEnabled = true
            findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setOnClickListener { navigateToFragment("profileEditFragment") }
        }
    }

    /**
     * Called from outside the activity; it decides whether the overlay menu action does anything
     * (see onOptionsItemSelected).
     */
    fun enableOverlayPermissionButton(state: Boolean){
        menuItemOverlayPermission?.isEnabled = state
    }

    /**
     * The time-limit dialog result always goes to the fragment tagged "profileFragment", whatever
     * screen is current; if that fragment is absent, nothing happens.
     */
    override fun onTimeLimitUpdated(timeLimit: Int) {
        (supportFragmentManager.findFragmentByTag("profileFragment") as ProfileDetailFragment?)?.run {
            Utils.Log("applyCustomScreenTimeLimitToProfile from Dialog $timeLimit")
            this.onTimeLimitUpdated(timeLimit)
        }
    }

    /**
     * QR types other than SUPERVISOR and CHILD are ignored.
     */
    override fun handleQRCall(typeQR: QRDialog.TypeQR) { // Receiving a callback from a QRDialog
        (supportFragmentManager.findFragmentByTag("profileFragment") as ProfileDetailFragment?)?.run {
            when(typeQR){
                QRDialog.TypeQR.SUPERVISOR -> this.handleQRBuildSupervisorAttach()
                QRDialog.TypeQR.CHILD -> this.handleQRBuildChildCall()
                else -> { }
            }
        }
    }

    /**
     * The new profile is used for later navigation defaults, for the toolbar refresh in
     * onBackPressed, and for the checks in onResume.
     */
    fun updateCurrentProfile(profile: Profile) { mProfile = profile }

    /**
     * null means protection is still initializing. uiEnabled becomes true only for true. If the
     * profile fragment is absent or has no view, nothing changes, including uiEnabled.
     */
    fun updateUI(enabled: Boolean?) {
        (supportFragmentManager.findFragmentByTag("profileFragment") as? ProfileDetailFragment)?.takeIf { it.view != null }?.let {
            when(enabled){
                true -> it.onProtectionEnabled()
                false -> it.onProtectionDisabled()
                null -> it.onProtectionInitializing()
            }
            uiEnabled = (enabled ?: false)
        }
    }

    /**
     * Tells the current fragment, matched by tag, that the connection is back, then re-enables the
     * toolbar actions and hides the offline status bar.
     */
    override fun isConnected() {
        getCurrentFragment()?.let {
            when(currentFragmentTag){
                "profileFragment" -> (it as? ProfileDetailFragment)?.isConnected()
                "profileEditFragment" -> (it as? ProfileEditFragment)?.isConnected()
                "centerDirectoryFragment" -> (it as? CenterDirectoryFragment)?.isConnected()
                else -> {}
            }
        }
        updateToolbar(currentFragmentTag)
        hideStatus()
    }

    /**
     * Same routing as isConnected, but it disables the network-dependent toolbar actions and shows
     * the offline message.
     */
    override fun isDisconnected() {
        getCurrentFragment()?.let {
            when(currentFragmentTag){
                "profileFragment" -> (it as? ProfileDetailFragment)?.isDisconnected()
                "profileEditFragment" -> (it as? ProfileEditFragment)?.isDisconnected()
                "centerDirectoryFragment" -> (it as? CenterDirectoryFragment)?.isDisconnected()
                else -> {}
            }
        }
        updateToolbar(currentFragmentTag)
        showStatus(getString(R.string.status_offline))
    }

    /**
     * Returns null when no fragment carries currentFragmentTag.
     */
    private fun getCurrentFragment(): Fragment? = supportFragmentManager.findFragmentByTag(currentFragmentTag)

    override fun onBackPressed() {
        // Redraws the toolbar from mProfile first, since the editor may have replaced the profile
        // through updateCurrentProfile.
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = mProfile.getNameOrAlias(getString(R.string.profile))
        findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setImageFromString(this, mProfile.image)

        val currentFragment = getCurrentFragment()
        var canPopFragment = true

        currentFragment?.let {
            // Only the edit fragment can block back navigation, by returning false; a missing or
            // differently typed fragment allows it.
            if (currentFragmentTag == "profileEditFragment") { canPopFragment = (it as? ProfileEditFragment)?.onBackPressed() ?: true }
        }
        if (canPopFragment) {
            // Pops only when more than one back-stack entry exists; otherwise it finishes the
            // activity instead of leaving the container empty.
            if (supportFragmentManager.backStackEntryCount > 1) supportFragmentManager.popBackStack() else finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This saved tag is what onCreate reads first when the activity is recreated.
        outState.putString(ARG_FRAGMENT_TAG_TO_DISPLAY, currentFragmentTag)
        super.onSaveInstanceState(outState)
    }

    /**
     * The persistable overload stores the same key, so the tag is restored whichever save path
     * runs.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putString(ARG_FRAGMENT_TAG_TO_DISPLAY, currentFragmentTag)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * Delegates to the service's static accessor.
     */
    fun requireTodayStream(): MeasurementStream = DrasaLixService.getTodayStream()

    override fun onResume() {
        // For a parent profile, state is skipped when returning from a permission or activity
        // result. Otherwise the callback is attached to a bound service, the service is rebound if
        // its instance exists, or the UI is disabled if it does not. For any other profile, the UI
        // follows the profile's stored protection flag.
        if(::mProfile.isInitialized){
            if(mProfile.isParentProfile){
                if(!userReturnsFromPermissionOrActivityResult){
                    if(mBound){
                        drasaLixService?.let { Utils.Log("Calling handleServiceStatusCodes() from onResume() in ProfileDetailActivity"); it.setServiceStateInterface(serviceStateInterface) }
                    } else {
                        if(DrasaLixService.isInstanceCreated()) {
                            Utils.Log("Calling createServiceInstanceAndBind() from ProfileDetailActivity on Resume()")
                            bindWithServiceConnection()
                        }
                        else {
                            updateUI(false)
                        }
                    }
                }
            } else {
                updateUI(mProfile.isProtectionEnabled)
            }
        } else {
            // Without a profile, the activity finishes; super.onResume still runs afterwards.
            finish()
        }
        super.onResume()
    }

    fun showLoader(fade: Boolean = false){
        // With fade true, the loader animates in or out; by default it shows or hides at once.
        if(fade) findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.fadeIn() else findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
    }
    fun hideLoader(fade: Boolean = false){
        if(fade) findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.fadeOut() else findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
    }
    fun showStatus(statusMessage: String){
        findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(statusMessage)
    }
    fun hideStatus(){
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
    }
    /**
     * Called to relabel the silent-mode item; it has no effect until the menu exists.
     */
    fun updateSilentModeButtonTitle(newTitle: String){
        menuSilentMode?.title = newTitle
    }
}
