/*
 * Runs the entry screen: it plays a bundled splash video, decides whether to open a home screen or
 * an entry fragment, and forwards network, terms and permission events to whichever fragment is
 * attached. onCreate sets up the UI and subscribes to the view model's state and failure streams.
 * It then either opens the access fragment with login data from the intent, or starts the version
 * check and session request. Going home needs two separate events: the video's completion sets
 * videoFinished and a session result sets userAccount, and whichever comes second calls
 * continueToHome.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.Manifest
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.json.JSONArray
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.bounce
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.manageReplace
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.data.server.ActivityNetwork
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.access.login.EmailLoginFragment
import org.drasalix.myopia.kotlin.presentation.access.signup.SignUpFragment
import org.drasalix.myopia.kotlin.presentation.dialogs.TermsAndConditionsDialog
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild
import org.drasalix.myopia.kotlin.service.DrasaLixService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the terms dialog's callback interface, so acceptance or dismissal comes back here and
 * is either forwarded to a fragment or handled by the activity itself.
 */
class AccessActivity : DrasaLixActivity(),
    TermsAndConditionsDialog.UserInteractionInterface {

    private lateinit var mArrayTerms: JSONArray
    /**
     * True when onCreate received a saved-state Bundle; continueToHome reads it and does nothing
     * for PARENT and YOUNG types when it is true.
     */
    private var stateSaved: Boolean = false
    private var termsAndConditionsDialog: TermsAndConditionsDialog? = null
    private lateinit var appUpdateManager: AppUpdateManager
    private val mViewModel by viewModel<AccessActivityViewModel>()
    /**
     * Starts as UserAccount.empty() and is replaced by the session result; the video completion
     * listener treats an empty account as no session and shows the access fragment instead of
     * going home.
     */
    private var userAccount: UserAccount = UserAccount.empty()
    /**
     * Copied from the session result; in continueToHome, true starts a home screen directly, while
     * false passes userAccount to askTermsBeforeHandleUser instead.
     */
    private var shouldHandleUser: Boolean = false
    /**
     * handleErrors resets this to false after every failure it receives.
     */
    var isProcessing: AtomicBoolean = AtomicBoolean(false)
    /**
     * Becomes true when the splash video completes; after that, a UserSessionObtained state goes
     * home at once instead of waiting for the completion listener.
     */
    private var videoFinished: Boolean = false
    private var readyToGo = false
    /**
     * Tag of the fragment last placed by loadFragment; back handling, connectivity and terms
     * callbacks compare it against the known tags to reach the matching fragment. Until
     * loadFragment runs, it matches none of them.
     */
    private var attachedFragmentTag: String? = ""

    companion object {
        /**
         * When this extra is present, onCreate opens the access fragment with its value and skips
         * both the version check and the session request.
         */
        const val ARG_STRING_DATA: String = "stringData"
        fun newIntent(context: Context): Intent {
            return Intent(context, AccessActivity::class.java)
        }

        fun newInstance(context: Context, options: AccessActivityOptions): Intent {
            val mIntent = newIntent(context)
            mIntent.putExtra(ARG_STRING_DATA, options.stringData)
            // With clearActivity, CLEAR_TOP finishes any activities above an existing instance in
            // the task, and NEW_TASK lets the intent be started from a non-activity context.
            if (options.clearActivity) {
                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            return mIntent
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_access)

        val stringData = intent.getStringExtra(ARG_STRING_DATA)

        mArrayTerms = JSONArray()
        stateSaved = savedInstanceState != null

        appUpdateManager = AppUpdateManagerFactory.create(this)

        // Observers are attached before the view model calls further down, so the states and
        // failures those calls emit reach updateUI and handleErrors.
        configureUI()
        initializeObservers()
        requestLastKnownLocation()

        if (stringData != null) {
            handleQueryLoginResult(stringData)
        } else {

            // Without a login result in the intent, a pending update newer than this build is
            // offered (stale markers are reset there). A session is requested only when a profile
            // code other than 0 is stored.
            checkAppVersion()

            if (App.currentProfile.code != 0)
                mViewModel.session()

        }
    }

    private fun configureUI() {

        // The toolbar becomes the action bar with no title and no up arrow; setUpVideo hides it
        // straight away during the splash.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_access))

        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        hideStatus()

        setUpVideo()

    }

    private fun setUpVideo() {

        // The fragment placeholder stays hidden while the splash plays; loadFragment shows it
        // again when a fragment is placed.
        findViewById<LinearLayout>(R.id.ll_placeholder)?.hide()
        findViewById<Toolbar>(R.id.toolbar_access)?.hide()

        hideLoader()

        findViewById<LinearLayout>(R.id.ll_loader_splash)?.show()
        findViewById<LinearLayout>(R.id.ll_splash_logo)?.hide()
        // The label shows "Ver. " followed by the versionName read from this app's own package
        // info.
        findViewById<TextView>(R.id.tv_version)?.let { tv_version ->

            val version = String.format("Ver. %s", packageManager.getPackageInfo(packageName, 0).versionName)
            tv_version.text = version

        }

        // set up video
        findViewById<VideoView>(R.id.vv_splash)?.let { vv_splash ->

            vv_splash.show()

            // A focus gain of 0 is AUDIOFOCUS_NONE, so playback does not request audio focus from
            // other apps.
            vv_splash.setAudioFocusRequest(0)
            vv_splash.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.vision}"))
            vv_splash.setOnPreparedListener {

                // Three seconds after the video is prepared, the logo fades in and the shield
                // bounces; this fixed delay does not depend on the video's length.
                Handler(Looper.getMainLooper()).postDelayed({

                    findViewById<LinearLayout>(R.id.ll_splash_logo)?.fadeIn()
                    findViewById<RelativeLayout>(R.id.rl_shield)?.bounce(vv_splash.resources.displayMetrics, false)

                }, 3000)

            }

            vv_splash.setOnCompletionListener {

                videoFinished = true

                // Home is opened only when a profile code is stored and the session has already
                // given a non-empty account. Otherwise the splash loader is hidden and the access
                // fragment appears; a session that arrives later still goes home, because
                // videoFinished is now true.
                if (App.currentProfile.code != 0 && !userAccount.isEmpty()) {
                    continueToHome()
                }else {

                    findViewById<LinearLayout>(R.id.ll_loader_splash)?.hide()
                    loadFragment(AccessFragment.newInstance(), "accessFragment")
                }

            }

            vv_splash.start()

        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
       return when (item.itemId) {
           // The up item goes to onBackPressed, which here swaps fragments instead of finishing
           // the activity.
           android.R.id.home -> {

               onBackPressed()
               true
           }
           else -> super.onOptionsItemSelected(item)
       }
    }

    private fun handleQueryLoginResult(stringExtra: String?) {
        loadFragment(AccessFragment.newInstance(stringExtra), "accessFragment")
    }

    private fun initializeObservers() {

        // Each observation is tied to this activity's lifecycle, so updateUI and handleErrors are
        // not called after it is destroyed.
        with(mViewModel) {
            //view model global observes
            state.observe({ lifecycle }, ::updateUI)
            failure.observe({ lifecycle }, ::handleErrors)
        }

    }

    private fun handleErrors(failure: Failure?) {

        // The loader is hidden first for every failure, so a NetworkConnection failure only hides
        // it and releases isProcessing.
        hideLoader()

        when (failure) {
            is Failure.NetworkConnection -> {}

            is Failure.NullResult -> {

                // Clears the stored user account data, then shows a toast and returns to a fresh
                // access fragment.
                App.sharedPreferencesManager.userDataAccount = null

                val message = getString(R.string.username_null)
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                loadFragment(AccessFragment.newInstance(), "accessFragment")

            }

            is Failure.CreateProfileFailure -> {
                showStatus(getString(R.string.signup_error_profile_creation))
            }

            is Failure.ServerErrorCode -> {
                // Each server code shows its own status text, and 401 shares the generic text with
                // any unlisted code. Every branch passes a delegate that loads the access fragment
                // when the status bar calls it back.
                when (failure.code) {

                    401 -> {
                        showStatus(getString(R.string.generic_error)) {
                            loadFragment(AccessFragment.newInstance(), "accessFragment")
                        }
                    }

                    403 -> {
                        showStatus(getString(R.string.login_403_error)) {
                            loadFragment(AccessFragment.newInstance(), "accessFragment")
                        }
                    }

                    500 -> {
                        showStatus(getString(R.string.serverBusy)) {
                            loadFragment(AccessFragment.newInstance(), "accessFragment")
                        }
                    }

                    else -> {
                        showStatus(getString(R.string.generic_error)) {
                            loadFragment(AccessFragment.newInstance(), "accessFragment")
                        }
                    }
                }
            }

            else -> {
                loadFragment(AccessFragment.newInstance(), "accessFragment")
            }
        }

        // Placed after the when, so every branch, including the empty NetworkConnection one,
        // clears the flag.
        isProcessing.set(false)

    }

    /**
     * Loading only shows the loader; it is hidden later by handleErrors, by loadFragment or by the
     * QR permission path.
     */
    private fun updateUI(state: ScreenState<AccessScreenState>) {

        when(state) {

            is ScreenState.Loading -> { showLoader() }
            is ScreenState.Render -> { renderScreenState(state.renderState) }
        }

    }

    private fun renderScreenState(state: AccessScreenState) {

        when (state) {

            is AccessScreenState.UserSessionObtained -> {

                // Both fields are stored before videoFinished is checked, so a video that is still
                // playing finds them in its completion listener.
                shouldHandleUser = state.shouldHandleUser
                userAccount = state.userAccount

                if (videoFinished)
                    continueToHome()

            }

            is AccessScreenState.ShowTerms -> { handleTerms(state.terms) }

            is AccessScreenState.NavigateToAccessFragment -> {

                loadFragment(AccessFragment.newInstance(), "accessFragment")
                readyToGo = true

            }

            is AccessScreenState.RequiredUpdate -> {

                // The required update dialog opens the store on its positive button and calls
                // finishAffinity on its negative one, so declining closes every activity in the
                // task.
                showNecessaryUpgrade()
                readyToGo = false

            }

            is AccessScreenState.OptionalUpdate -> {

                // Declining the optional update loads the access fragment, so the user can
                // continue without updating.
                showRecommendedUpgrade()
                readyToGo = false

            }

            is AccessScreenState.ChildProfileLoaded -> { continueToHome() }

            else -> {}

        }

    }

    /**
     * Acts on the stored application type. PARENT and YOUNG open a home screen, or ask for terms
     * first, only when the state was not restored. CHILD opens the child home after one second,
     * NOT_DEFINED returns to the access fragment, and any other type does nothing.
     */
    private fun continueToHome() {

        findViewById<LinearLayout>(R.id.ll_loader_splash).hide()

        when (App.sharedPreferencesManager.applicationType) {

            ApplicationType.PARENT, ApplicationType.YOUNG -> {

                if (!stateSaved) {

                    if (shouldHandleUser) {

                        // isInstanceCreated is checked first, so getLendingMode is queried only
                        // when a service instance exists; with lending mode active, the child home
                        // is opened with argument 1 instead of the parent home.
                        if (DrasaLixService.isInstanceCreated() &&
                            DrasaLixService.getLendingMode().isActive) {

                            val lIntent = ActivityHomeChild.newIntent(this, 1)
                            lIntent.run {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(this)
                            }

                        } else {

                            val lIntent = ActivityHome.newIntent(this)
                            lIntent.run {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(this)
                            }

                        }

                    } else {
                        mViewModel.askTermsBeforeHandleUser(userAccount)
                    }
                }
            }

            ApplicationType.CHILD -> {

                // The one-second delay runs on the main looper; the CHILD type is stored again
                // just before the child home is started.
                Handler(Looper.getMainLooper()).postDelayed({

                    App.sharedPreferencesManager.applicationType = ApplicationType.CHILD

                    ActivityHomeChild.newIntent(
                        this
                    ).run {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(this)
                    }

                }, 1000)

            }

            ApplicationType.NOT_DEFINED -> {
                loadFragment(AccessFragment.newInstance(), "accessFragment")
            }

            else -> {

            }
        }

    }

    private fun handleTerms(termsJsonArray: Terms) {

        // The dialog gets the terms, the "accessFragment" tag and the country code. It answers
        // through onTermsAccepted or onTermsDismissed below.
        termsAndConditionsDialog = TermsAndConditionsDialog.newInstance(
            termsJsonArray,
            "accessFragment",
            getCountryCode()
        )

        // show the dialog
        termsAndConditionsDialog?.show(supportFragmentManager, "termsAndConditionsFragment")

    }

    /**
     * Reached only from onTermsAccepted when neither the access nor the login fragment is
     * attached. The loader is shown first. If the view model has no account or no account code,
     * nothing is sent and the loader stays visible.
     */
    private fun acceptTerms(termsStatus: JSONArray,
                            finalitiesStatus: JSONArray,
                            promo: String
    ) {

        showLoader()
        mViewModel.uAccount?.code?.let {

            mViewModel.handleAcceptTerms(
                termsStatus,
                finalitiesStatus,
                promo,
                it
            )

        }

    }

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the activity result API requires.
     */
    @TargetApi(23)
    private val requestCameraStepPermissionsResult = registerForActivityResult(
        RequestMultiplePermissions()
    ) { mapResult: Map<String, Boolean> ->

        var isAllOk = true
        for ((permissionName, isGranted) in mapResult) {
            // Only a CAMERA entry with a false value marks the request as failed; other entries in
            // the result map are ignored.
            if (permissionName == Manifest.permission.CAMERA && !isGranted) {
                isAllOk = false
            }
        }

        if (isAllOk) {

            loadFragment(ChildQRFragment(), "childQRFragment")
            hideLoader()

        } else {

            // When the camera is denied, a dialog offers to ask again, which relaunches the same
            // request, or to go back through onBackPressed.
            StyledDialog(
                this,
                1,
                { requestCameraStepPermissions() },
                { onBackPressed() },
                getString(R.string.permission_camera_dialog_title),
                getString(R.string.permission_camera_dialog_explanation),
                getString(R.string.permission_button_show_permission),
                getString(R.string.permission_button_no_thanks)
            )

        }

    }

    /**
     * If the camera permission is already held, the QR fragment is shown at once; otherwise the
     * permission request runs, and its callback shows the same fragment when permission is
     * granted.
     */
    fun checkPermissionsAndQRScan() {
        if (PermissionManager.checkCameraPermission(this)) {

            loadFragment(ChildQRFragment(), "childQRFragment")
            hideLoader()

        } else requestCameraStepPermissions()
    }

    @TargetApi(23)
    private fun requestCameraStepPermissions() {
        requestCameraStepPermissionsResult.launch(arrayOf(Manifest.permission.CAMERA))
    }

    /**
     * Stores the scanned account in the view model before requesting child access. toInt throws
     * NumberFormatException for a profile code that is not numeric, and the device data is sent as
     * the simple JSON form of DeviceCharacteristics.load().
     */
    fun childAccess(qrUserAccount: UserAccount, childProfileCode: String) {

        mViewModel.setChildAccountFromQR(qrUserAccount)
        mViewModel.childUserAccess(childProfileCode.toInt(), DeviceCharacteristics.load().getSimpleJSON())

    }

    override fun isConnected() {
        
        // The fragment is found by its tag and cast with as?, so a missing fragment or one of
        // another type is skipped. The QR tag has no branch and is never notified.
        attachedFragmentTag?.let {

            when(it) {

                "signupFragment" -> {
                    val addedFragment = supportFragmentManager.findFragmentByTag("signupFragment") as? SignUpFragment
                    addedFragment?.isConnected()
                }

                "accessFragment" -> {
                    val addedFragment = supportFragmentManager.findFragmentByTag("accessFragment") as? AccessFragment
                    addedFragment?.isConnected()
                }

                "loginFragment" -> {
                    val addedFragment = supportFragmentManager.findFragmentByTag("loginFragment") as? EmailLoginFragment
                    addedFragment?.isConnected()
                }

                else -> {}
            }
            
        }
        
        // The status bar is hidden even when no fragment was notified.
        hideStatus()
        
    }

    override fun isDisconnected() {

        // Mirrors isConnected, calling isDisconnected on the attached fragment, then shows the
        // offline status message.
        attachedFragmentTag?.let {

            when(it) {

                "signupFragment" -> {
                    val addedFragment = supportFragmentManager.findFragmentByTag("signupFragment") as? SignUpFragment
                    addedFragment?.isDisconnected()
                }

                "accessFragment" -> {
                    val addedFragment = supportFragmentManager.findFragmentByTag("accessFragment") as? AccessFragment
                    addedFragment?.isDisconnected()
                }

                "loginFragment" -> {
                    val addedFragment = supportFragmentManager.findFragmentByTag("loginFragment") as? EmailLoginFragment
                    addedFragment?.isDisconnected()
                }

                else -> {}
            }

        }

        showStatus(getString(R.string.status_offline))
        
    }

    fun showLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
    }

    fun hideLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
    }

    fun showStatus(statusMessage: String, onDismissDelegate: StatusBar.UserInteractionInterface? = null) {

        findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(statusMessage)

        // A delegate is passed on only when one is given; calls without one do not set a delegate
        // on the status bar.
        if (onDismissDelegate != null)
            findViewById<StatusBar>(R.id.sb_status_bar)?.setUserInterfaceDelegate(onDismissDelegate)

    }

    fun hideStatus() {
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
    }

    private fun checkAppVersion() {

        try {

            // Sends this app's own package info; if the lookup throws NameNotFoundException, the
            // trace is printed and no version check is made.
            mViewModel.checkAppVersion(packageManager.getPackageInfo(packageName, 0))

        }
        catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    private fun showRecommendedUpgrade() {
        StyledDialog(
            this,
            1,
            { openMarket() },
            { loadFragment(AccessFragment.newInstance(), "accessFragment") },
            getString(R.string.splash_recommended_upgrade_title),
            getString(R.string.splash_recommended_upgrade_message),
            getString(R.string.splash_recommended_upgrade_positive),
            getString(R.string.splash_recommended_upgrade_negative)
        )

    }

    private fun showNecessaryUpgrade() {
        StyledDialog(
            this,
            1,
            { openMarket() },
            { finishAffinity() },
            getString(R.string.splash_necessary_upgrade_title),
            getString(R.string.splash_necessary_upgrade_message),
            getString(R.string.splash_necessary_upgrade_positive),
            getString(R.string.splash_necessary_upgrade_negative)
        )

    }

    private fun openMarket() {

        // Tries the market: scheme first; if no activity can handle it, ActivityNotFoundException
        // leads to the web listing on the Play Store instead.
        try {
            requestOpenPlayStoreResult.launch(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {

            requestOpenPlayStoreResult.launch(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }

    }

    /**
     * Whatever result comes back from the store, checkAppVersion runs again, and its outcome
     * arrives through the state observer as before.
     */
    private val requestOpenPlayStoreResult = registerForActivityResult(StartActivityForResult()) {
        checkAppVersion()
    }

    override fun onResume() {

        super.onResume()

        // Network scanning starts on every resume, with this activity cast to ActivityNetwork.
        initNetworkScan(application, this as ActivityNetwork)

    }

    /**
     * Does not call super, so Back never finishes the activity here. On the access fragment it
     * only resets the application type to NOT_DEFINED; on any other fragment it returns to the
     * access fragment.
     */
    override fun onBackPressed() {

        hideStatus()

        if (attachedFragmentTag == "accessFragment")
            App.sharedPreferencesManager.applicationType = ApplicationType.NOT_DEFINED
        else
            loadFragment(AccessFragment.newInstance(), "accessFragment")

    }

    fun loadFragment(targetFragment: Fragment, fragTag: String?) {

        // The placeholder is shown and the loader hidden even on an incompatible device, where the
        // fragment is not replaced and attachedFragmentTag keeps its old value.
        findViewById<LinearLayout>(R.id.ll_placeholder).show()

        hideLoader()

        if (App.currentDeviceCharacteristics.isCompatible()) {

            // With a null tag, nothing is replaced and attachedFragmentTag is unchanged.
            fragTag?.let {

                attachedFragmentTag = it
                supportFragmentManager.manageReplace(targetFragment, it, R.id.ll_placeholder)

            }

        }else {

            StyledDialog(
                this,
                1,
                getString(R.string.device_incompatible),
                getString(R.string.device_incompatible_explanation),
                getString(R.string.got_it)
            )

        }

    }

    override fun onTermsAccepted(
        termsStatus: JSONArray,
        finalitiesStatus: JSONArray,
        promo: String
    ) {

        // Acceptance goes to the access or login fragment when one of them is attached; with the
        // signup, QR or any other tag, the activity accepts the terms itself through acceptTerms.
        if (attachedFragmentTag == "accessFragment") {

            val addedFragment = supportFragmentManager.findFragmentByTag("accessFragment") as? AccessFragment
            addedFragment?.onTermsAccepted(termsStatus, finalitiesStatus, promo)

        }else if (attachedFragmentTag == "loginFragment") {

            val addedFragment = supportFragmentManager.findFragmentByTag("loginFragment") as? EmailLoginFragment
            addedFragment?.onTermsAccepted(termsStatus, finalitiesStatus, promo)

        }else
            acceptTerms(termsStatus, finalitiesStatus, promo)

    }

    override fun onTermsDismissed() {

        // Only the access and login fragments are told about a dismissal; with any other tag it is
        // ignored.
        if (attachedFragmentTag == "accessFragment") {

            val addedFragment = supportFragmentManager.findFragmentByTag("accessFragment") as? AccessFragment
            addedFragment?.onTermsDismissed()

        }else if (attachedFragmentTag == "loginFragment") {

            val addedFragment = supportFragmentManager.findFragmentByTag("loginFragment") as? EmailLoginFragment
            addedFragment?.onTermsDismissed()

        }

    }

}
