/*
 * Runs the child access flow. On create it requests the user session from the view model, observes
 * its state and failure streams, and sends each outcome to the home screen or to the child bar
 * scan. After a session is obtained, a non-zero current profile code fetches that profile's
 * configuration, while a zero code or a 401 server error leads to the bar scan once camera and
 * overlay permissions are held. Missing permissions are requested in turn: runtime permissions
 * first under code 2, then overlay through an explanation dialog under code 100. Back navigation
 * resets the stored application type and opens AccessActivity.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.checkCameraPermission
import org.drasalix.myopia.kotlin.core.extensions.checkOverlayPermission
import org.drasalix.myopia.kotlin.core.extensions.manageReplace
import org.drasalix.myopia.kotlin.core.extensions.requestOverlayPermission
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.barscan.BarScanActivity
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild
import org.drasalix.myopia.kotlin.presentation.loader.LoaderFragment
import org.drasalix.myopia.kotlin.receivers.InstallReferrerReceiver

class AccessActivityChild : DrasaLixActivity(), AccessInterface {

    companion object {

        const val ARG_STRING_DATA = "stringData"
        private const val ARG_RESET_PROFILE = "resetProfile"
        const val REQUEST_CAMERA_PERMISSION = 2

        /**
         * Builds the launch intent. resetProfile and stringData are always written as extras, even
         * when stringData is null. Only clearActivity true adds CLEAR_TOP and NEW_TASK; otherwise
         * the intent keeps its default flags.
         */
        fun newInstance(context: Context, options: AccessActivityChildOptions): Intent {
            val mIntent = Intent(context, AccessActivityChild::class.java)
            mIntent.putExtra(ARG_RESET_PROFILE, options.resetProfile)
            mIntent.putExtra(ARG_STRING_DATA, options.stringData)
            if (options.clearActivity) {
                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            return mIntent
        }
    }

    private val mServerSharedPreferencesManager: ServerSharedPreferencesManager by inject()
    private val mViewModel: AccessActivityViewModel by viewModel()
    private var stateSaved = false
    /**
     * Tag of the fragment last placed through loadFragment. It starts as an empty string, so
     * isConnected and isDisconnected do nothing until a fragment tagged loaderFragment has been
     * loaded.
     */
    private var attachedFragmentTag: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access)
        // The install referrer check runs on every creation until the preferences record it as
        // completed.
        if (!mServerSharedPreferencesManager.referrerCompleted) {
            InstallReferrerReceiver(this).checkInstallReferrer()
        }
        stateSaved = savedInstanceState != null
        // The view model states are reset and the observers attached before session() is
        // requested, so the session outcome reaches updateUI or handleErrors.
        mViewModel.resetStates()
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
        configureToolbar()
        initStates()
        mViewModel.session()
    }

    private fun configureToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_access))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow takes the same path as back navigation and returns to
                // AccessActivity.
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initStates() {
        // Null state values are skipped, while failures are handled as they arrive.
        mViewModel.state.observe(this) { it?.let(::updateUI) }
        mViewModel.failure.observe(this) { handleErrors(it) }
    }

    private fun handleErrors(failure: Failure) {
        // NetworkConnection and NoConfiguration both clear the stack to the home screen. A 401
        // server code starts the permission and bar scan path. Every other failure shows the
        // server-busy message on the status bar, and dismissing that message calls onBackPressed.
        when (failure) {
            is Failure.NetworkConnection -> ActivityHomeChild.newIntent(this).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }.also { startActivity(it) }
            is Failure.ServerErrorCode ->
                when (failure.code) {
                    // For a 401 the user is sent to scan rather than shown an error.
                    401 -> checkPermissionsAndOpenBarScan()
                    else ->
                        findViewById<StatusBar>(R.id.sb_status_bar)
                            ?.apply {
                                setUserInterfaceDelegate(
                                    object : StatusBar.UserInteractionInterface {
                                        override fun onStatusBarDismissed() {
                                            this@AccessActivityChild.onBackPressed()
                                        }
                                    }
                                )
                            }
                            ?.showMessage(getString(R.string.serverBusy))
                }
            GetProfessionalConfiguration.NoConfiguration -> ActivityHomeChild.newIntent(
                this
            ).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }.also { startActivity(it) }
            else ->
                findViewById<StatusBar>(R.id.sb_status_bar)
                    ?.apply {
                        setUserInterfaceDelegate(
                            object : StatusBar.UserInteractionInterface {
                                override fun onStatusBarDismissed() {
                                    this@AccessActivityChild.onBackPressed()
                                }
                            }
                        )
                    }
                    ?.showMessage(getString(R.string.serverBusy))
        }
    }

    private fun updateUI(screenState: ScreenState<AccessScreenState>) {
        when (screenState) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> renderScreenState(screenState.renderState)
        }
    }

    private fun checkChildData() {
        // A current profile code of 0 goes straight to the permission check and the bar scan. Any
        // other code asks the view model for the configuration of the current account and profile.
        if (App.currentProfile.code != 0) {
            mViewModel.configuration(App.currentUserAccount.code, App.currentProfile.code)
        } else {
            checkPermissionsAndOpenBarScan()
        }
    }

    private fun renderScreenState(renderState: AccessScreenState) {
        // Render states other than UserSessionObtained and ShowConfiguration change nothing.
        when (renderState) {
            is AccessScreenState.UserSessionObtained -> checkChildData()
            is AccessScreenState.ShowConfiguration ->
                ActivityHomeChild.newIntent(this).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }.also { startActivity(it) }
            else -> {}
        }
    }

    private fun showLoader() {
        loadFragment(LoaderFragment.newInstance())
    }

    override fun loadFragment(fragment: Fragment, tag: String?) {
        // A null tag leaves both the placeholder and attachedFragmentTag unchanged. A non-null tag
        // is recorded and replaces the content of ll_placeholder.
        tag?.let {
            attachedFragmentTag = it
            supportFragmentManager.manageReplace(fragment, it, R.id.ll_placeholder)
        }
    }

    override fun isConnected() {
        // A connectivity change is forwarded only when the recorded tag is loaderFragment and a
        // LoaderFragment with that tag is found; otherwise nothing happens.
        when (attachedFragmentTag) {
            "loaderFragment" ->
                supportFragmentManager
                    .findFragmentByTag("loaderFragment")
                    ?.let { it as? LoaderFragment }
                    ?.isConnected()
        }
    }

    override fun isDisconnected() {
        when (attachedFragmentTag) {
            "loaderFragment" ->
                supportFragmentManager
                    .findFragmentByTag("loaderFragment")
                    ?.let { it as? LoaderFragment }
                    ?.isDisconnected()
        }
    }

    override fun onResume() {
        super.onResume()
        // This is called on every resume, not only on creation, and passes this activity along
        // with the application.
        initNetworkScan(application, this)
    }

    override fun onBackPressed() {
        // The default back handler is not called. Back resets the application type to NOT_DEFINED
        // and starts AccessActivity.
        mServerSharedPreferencesManager.applicationType = ApplicationType.NOT_DEFINED
        startActivity(Intent(this, AccessActivity::class.java))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera grant decides the next step. If granted, the flow moves on to the
        // overlay check; if denied, it goes back.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (checkCameraPermission()) {
                requestOverlay()
            } else {
                onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The overlay grant is read again through checkOverlayPermission rather than from
        // resultCode. Without the grant the flow goes back.
        when (requestCode) {
            // Result of the overlay permission request
            100 ->
                if (checkOverlayPermission()) {
                    startActivity(BarScanActivity.newIntent(this, BarScanActivity.ViewTypeScan.ChildScan))
                } else {
                    onBackPressed()
                }
        }
    }

    private fun requestPermissions() {
        // Camera is always requested. ACTIVITY_RECOGNITION is added on API 29 (Q) and later. Both
        // results come back under REQUEST_CAMERA_PERMISSION.
        val permissionArray = mutableListOf(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionArray.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        requestPermissions(
            permissionArray.toTypedArray(),
            REQUEST_CAMERA_PERMISSION
        )
    }

    private fun checkPermissionsAndOpenBarScan() {
        // Camera and overlay must both be granted to open the scan directly. Otherwise the runtime
        // request starts, and the overlay step follows only after camera is granted.
        if (checkCameraPermission() && checkOverlayPermission()) {
            startActivity(BarScanActivity.newIntent(this, BarScanActivity.ViewTypeScan.ChildScan))
        } else {
            requestPermissions()
        }
    }

    private fun requestOverlay() {
        // If overlay is already allowed, the scan opens at once. Otherwise the explanation dialog
        // offers the system request under code 100, which onActivityResult matches.
        if (checkOverlayPermission()) {
            startActivity(BarScanActivity.newIntent(this, BarScanActivity.ViewTypeScan.ChildScan))
        } else {
            showOverlayPermissionExplanationDialog(100)
        }
    }

    fun showOverlayPermissionExplanationDialog(requestCode: Int) {
        // The first callback launches the overlay permission request with the given code. The
        // second abandons the flow through onBackPressed.
        StyledDialog(this, 4, {
            requestOverlayPermission(requestCode)
        }, {
            this@AccessActivityChild.onBackPressed()
        })
    }
}
