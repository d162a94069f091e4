package org.drasalix.myopia.kotlin.presentation.home

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewManagerFactory

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.adapters.ProfileRecyclerAdapter
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCenters
import org.drasalix.myopia.kotlin.presentation.dialogs.CalibrationDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.EyeCheckChooserDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.EyeProtectionControlDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.EyeProtectionStatusDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.LendingSelectionDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.NewProfileDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.benefits.CenterBenefitsDialog
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityMyopiaCheck
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityReadingGlasses
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityVisualAcuity
import org.drasalix.myopia.kotlin.service.DrasaLixService
import org.drasalix.myopia.kotlin.utils.Notifications

/**
 * The parent's home: the family's profiles with today's habits, and the host of the dialogs that
 * create a child, choose an eye check, lend the device, change this device's protection and
 * calibrate.
 */
class ActivityHome : DrasaLixActivity(), NewProfileDialog.OnCreateProfile,
    EyeCheckChooserDialog.SelectEyeCheckInterface, LendingSelectionDialog.SelectLendingInterface,
    EyeProtectionControlDialog.UpdateProtectionTypeInterface, CalibrationDialog.CalibrationStartInterface {

    private val mViewModel: ActivityHomeViewModel by viewModel()
    private val gso: GoogleSignInOptions by inject()
    private lateinit var googleSignInClient: GoogleSignInClient

    private var mAdapter: ProfileRecyclerAdapter? = null

    // Profiles chosen before their dialog reports back
    private var eyeCheckProfile: Profile = Profile.empty()
    private var lendingProfile: Profile = Profile.empty()
    private var requestedProtectionType: ProtectionType = ProtectionType.NONE

    private var centerBenefitsDialog: CenterBenefitsDialog? = null

    companion object {
        const val ARG_NAVIGATION = "navigationExtra"
        const val NAVIGATE_TO_BENEFITS = "benefitsNavigation"

        fun newIntent(context: Context): Intent = Intent(context, ActivityHome::class.java)

        fun newInstance(context: Context): Intent = newIntent(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_home))
        supportActionBar?.title = ""

        findViewById<RecyclerView>(R.id.rcv_profiles)?.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.bt_add_profile)?.setOnClickListener { showNewProfileDialog() }
        findViewById<Button>(R.id.bt_protection)?.setOnClickListener { showEyeProtectionControlDialog() }
        // Nothing in the app picks the child to lend the device to: the first child listed is lent it.
        findViewById<Button>(R.id.bt_lend_device)?.setOnClickListener {
            mViewModel.reorderProfilesForDisplay(profiles()).firstOrNull { !it.isParentProfile }?.let { showLendingSelectionDialog(it) }
        }

        configureObservers()
        initializeRegularServiceConnection()

        mViewModel.session()
        handleNavigationExtra(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleNavigationExtra(it) }
    }

    override fun onResume() {
        // Binds to a running service so that protection and today's stream reflect this device.
        if (!userReturnsFromPermissionOrActivityResult && !mBound && DrasaLixService.isInstanceCreated()) bindWithServiceConnection()
        super.onResume()
    }

    private fun configureObservers() {
        mViewModel.getProfilesList().observe(this) { renderProfiles(mViewModel.reorderProfilesForDisplay(it)) }
        mViewModel.getStateHome().observe(this, ::updateScreenState)
        mViewModel.failure.observe(this, ::handleErrors)
    }

    private fun updateScreenState(screenState: ScreenState<ActivityHomeScreenState>) {
        hideLoader()
        when (screenState) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> renderScreenState(screenState.renderState)
        }
    }

    private fun renderScreenState(renderState: ActivityHomeScreenState) {
        when (renderState) {
            is ActivityHomeScreenState.ShowCurrentProfile -> renderState.user?.let {
                mViewModel.subscribeMyAccount()
                mViewModel.updateProfileListWithData()
            }
            is ActivityHomeScreenState.ShowProfileHabitsData -> mAdapter?.updateProfileHabitsData(
                renderState.profile,
                renderState.archiveDataToday,
                if (renderState.profile.code == App.currentProfile.code) DrasaLixService.getTodayStream() else null
            )
            is ActivityHomeScreenState.OnChildProfileCreated ->
                onChildProfileCreated(renderState.childProfile, renderState.dialog, renderState.profiles)
            is ActivityHomeScreenState.OnChildProfileDeleted -> mAdapter?.deleteProfile(renderState.deletedProfileCode)
            is ActivityHomeScreenState.LendingDeviceStarted ->
                startActivity(ActivityHomeChild.newStartLendingIntent(this, renderState.lendingDurationMinutes))
            is ActivityHomeScreenState.OnPutProtectionSuccess -> onProtectionTypeUpdated(requestedProtectionType)
            is ActivityHomeScreenState.OnPutProtectionError ->
                Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
            is ActivityHomeScreenState.Logout -> {
                googleSignInClient.signOut()
                startActivity(Intent(this, AccessActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK })
            }
        }
    }

    private fun handleErrors(failure: Failure) {
        hideLoader()
        when (failure) {
            is Failure.NetworkConnection -> isDisconnected()
            is Failure.LendingDeviceFailure ->
                Toast.makeText(this, getString(R.string.lending_failure), Toast.LENGTH_SHORT).show()
            is Failure.ServerErrorCode, is Failure.ServerException ->
                Toast.makeText(this, R.string.server_timeout_exception, Toast.LENGTH_LONG).show()
            else -> Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun profiles(): List<Profile> = App.sharedPreferencesManager.userDataAccount?.accounts ?: listOf()

    private fun renderProfiles(profiles: List<Profile>) {
        val adapter = mAdapter
        if (adapter == null) {
            mAdapter = ProfileRecyclerAdapter(profiles, ActivityHomeOnClickInProfile(this), ActivityHomeOnLongClickInProfile(this))
            findViewById<RecyclerView>(R.id.rcv_profiles)?.adapter = mAdapter
        } else {
            adapter.updateProfilesList(profiles)
        }
    }

    /**
     * The action is passed on to the profile details: 0 shows them, 1 opens the QR to connect the
     * profile's own device.
     */
    fun onClickInProfile(profile: Profile, action: Int) {
        navigateToProfileDetails(profile, action)
    }

    /**
     * Deleting a child is confirmed first. The list offers it for children only.
     */
    fun onLongClickInProfile(profile: Profile) {
        StyledDialog(this, 3, { mViewModel.deleteChild(profile) }, null,
            getString(R.string.delete_profile_dialog_title, profile.getNameOrAlias("")),
            getText(R.string.delete_profile_dialog_message),
            getString(R.string.delete), getString(R.string.cancel))
    }

    // Navigation extras from notifications and from the onboarding eye checks

    private fun handleNavigationExtra(intent: Intent) {
        val action = intent.getIntExtra(Notifications.ARG_ACTION, 0)
        when (intent.getStringExtra(ARG_NAVIGATION)) {
            Notifications.NAVIGATE_TO_PROFILE_DETAILS -> navigateToProfileOrEyeCheck(App.currentProfile, action)
            Notifications.NAVIGATE_TO_CHILD_PROFILE_DETAILS ->
                intent.getParcelableExtra<Profile>(Notifications.KEY_CHILD_PROFILE_NAVIGATION)?.let { navigateToProfileOrEyeCheck(it, action) }
            Notifications.SHOW_REVIEW -> showNativeReviewDialog()
            Notifications.SHOW_DOZE_EXPLANATION_DIALOG -> showEyeProtectionStatusDialog(EyeProtectionStatusDialog.ACTION_DOZE)
            NAVIGATE_TO_BENEFITS -> showCenterBenefitsDialog()
        }
    }

    /**
     * The eye check notifications open the chooser on the matching check; any other action goes to
     * the profile details.
     */
    private fun navigateToProfileOrEyeCheck(profile: Profile, action: Int) {
        when (action) {
            Notifications.ACTION_SHOW_VISUAL_ACUITY -> showEyeCheckChooserDialog(profile, EyeCheckChooserDialog.ACTION_SHOW_VISUAL_ACUITY)
            Notifications.ACTION_SHOW_MYOPIA -> showEyeCheckChooserDialog(profile, EyeCheckChooserDialog.ACTION_SHOW_MYOPIA)
            Notifications.ACTION_SHOW_PRESBYOPIA -> showEyeCheckChooserDialog(profile, EyeCheckChooserDialog.ACTION_SHOW_PRESBYOPIA)
            Notifications.ACTION_SHOW_EYE_CHECKS -> showEyeCheckChooserDialog(profile)
            else -> navigateToProfileDetails(profile, action)
        }
    }

    private fun showNativeReviewDialog() {
        val reviewManager = ReviewManagerFactory.create(this)
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) reviewManager.launchReviewFlow(this, request.result)
        }
    }

    // Dialogs

    private fun canShowDialog() = !isFinishing && !isDestroyed

    private fun showNewProfileDialog() {
        if (canShowDialog()) NewProfileDialog().show(supportFragmentManager, NewProfileDialog.ARG_TAG)
    }

    private fun showEyeCheckChooserDialog(profile: Profile, action: Int? = null) {
        eyeCheckProfile = profile
        if (canShowDialog()) EyeCheckChooserDialog.newInstance(profile, action).show(supportFragmentManager, EyeCheckChooserDialog.ARG_TAG)
    }

    private fun showLendingSelectionDialog(profile: Profile) {
        lendingProfile = profile
        if (canShowDialog()) LendingSelectionDialog.newInstance(profile).show(supportFragmentManager, LendingSelectionDialog.ARG_TAG)
    }

    private fun showEyeProtectionControlDialog() {
        if (canShowDialog()) EyeProtectionControlDialog.newInstance(mBound && drasaLixService?.protectionEnabled == true)
            .show(supportFragmentManager, EyeProtectionControlDialog.ARG_TAG)
    }

    private fun showCalibrationDialog() {
        if (canShowDialog()) CalibrationDialog().show(supportFragmentManager, CalibrationDialog.ARG_TAG)
    }

    private fun showCenterBenefitsDialog() {
        if (!canShowDialog()) return
        centerBenefitsDialog = CenterBenefitsDialog.newIntent()
        centerBenefitsDialog?.show(supportFragmentManager, CenterBenefitsDialog.ARG_TAG)
    }

    /**
     * A connected center opens its details; a user who wants another center goes to the search.
     */
    fun closeCenterBenefitsDialog(reason: Int, center: Center? = null) {
        centerBenefitsDialog?.dismiss()
        centerBenefitsDialog = null
        when (reason) {
            CenterBenefitsDialog.CLOSE_DIALOG_CENTER_CONNECTED ->
                navigateToCentersDirectory(center ?: Center.empty(), ActivityCenters.ACTION_OPEN_CENTER_DETAILS)
            CenterBenefitsDialog.CLOSE_DIALOG_USER_WANTS_SEARCH ->
                navigateToCentersDirectory(action = ActivityCenters.ACTION_DEFAULT_MAP)
        }
    }

    // Dialog callbacks

    override fun onCreateProfile(profileCreated: Profile, dialog: Dialog?) {
        onChildProfileCreated(profileCreated, dialog, profiles())
        // Requests the habits of every profile, the new child included.
        mViewModel.updateProfileListWithData()
    }

    /**
     * The new child is inserted at its place in the display order.
     */
    private fun onChildProfileCreated(childProfile: Profile, dialog: Dialog?, profiles: List<Profile>) {
        dialog?.dismiss()
        val orderedProfiles = mViewModel.reorderProfilesForDisplay(profiles)
        mAdapter?.updateProfilesListOnChildCreation(orderedProfiles, orderedProfiles.indexOfFirst { it.code == childProfile.code })
    }

    override fun onCreateProfileFailure() {
        mViewModel.session()
    }

    override fun onEyeCheckSelected(eyeCheckActivityTag: String) {
        supportFragmentManager.findFragmentByTag(EyeCheckChooserDialog.ARG_TAG)?.let { (it as? EyeCheckChooserDialog)?.dismiss() }
        when (eyeCheckActivityTag) {
            "myopiaControlActivity" -> startActivity(ActivityMyopiaCheck.newIntent(this, eyeCheckProfile))
            "readingGlassesActivity" -> startActivity(ActivityReadingGlasses.newIntent(this, eyeCheckProfile))
            "visualAcuityActivity" -> startActivity(ActivityVisualAcuity.newIntent(this, eyeCheckProfile))
        }
    }

    override fun onTimeOptionChosen(minutes: Int) {
        mViewModel.lendDeviceToChild(lendingProfile, minutes)
    }

    override fun onProtectionTypeUpdateRequested(newProtectionType: ProtectionType) {
        requestedProtectionType = newProtectionType
        mViewModel.putProtection(newProtectionType)
    }

    /**
     * Protection on this device follows the parent's new type: NONE stops the service, any other
     * type asks for calibration first when it is required.
     */
    private fun onProtectionTypeUpdated(protectionType: ProtectionType) {
        if (protectionType == ProtectionType.NONE) {
            stopService()
        } else if (isCalibrationRequired(getCalibrationFactors())) {
            showCalibrationDialog()
        } else {
            enableProtection()
        }
    }

    override fun onBeginCalibrationButtonPressed() {
        requestCalibrationResult(App.currentProfile, true)
    }

    override fun onSkipCalibrationButtonPressed() {
        enableProtection()
    }

    // Menu

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_logout -> {
                confirmLogout { mViewModel.logout(this) }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Connectivity

    override fun isConnected() {
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
    }

    override fun isDisconnected() {
        findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(getString(R.string.status_offline))
    }

    private fun showLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
    }

    private fun hideLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
    }
}
