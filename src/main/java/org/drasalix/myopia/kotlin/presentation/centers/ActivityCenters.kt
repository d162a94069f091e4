/*
 * Runs the centers area, where one frame shows either a center directory fragment or an
 * appointments list fragment. A bottom navigation bar switches between the two, and dialogs for
 * center details, booking and reviews open on top. Each incoming intent, at creation or on reuse,
 * becomes a center plus an action code. A dynamic link is checked first; review and details
 * actions then go to the appointments list and every other action goes to the directory. The
 * dialogs call back through the implemented interfaces, and those calls go to the view model. Its
 * state and failure streams come back through updateUI and handleErrors, which pass results to the
 * held dialog references. currentFragmentTag records which fragment fills the frame, and
 * navigation, back handling and connectivity callbacks all branch on it.
 */
package org.drasalix.myopia.kotlin.presentation.centers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Calendar
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.StatusBar
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.homeNavigationReplace
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.AppointmentReview
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.utils.Notifications
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableAppointmentHours
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableServices
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentReview
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.dialogs.CenterAppointmentDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.CenterAppointmentReviewDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.CenterDetailsDialog

/**
 * The three implemented interfaces are how the details, booking and review dialogs report user
 * choices back to this activity.
 */
class ActivityCenters : DrasaLixActivity(),
        CenterDetailsDialog.CenterActionInterface,
        CenterAppointmentDialog.CenterAppointmentInterface,
        CenterAppointmentReviewDialog.CenterAppointmentReviewInterface {

    /**
     * Injected through Koin and created on first access, which happens in initStates during
     * onCreate.
     */
    private val mViewModel by viewModel<ActivityCentersViewModel>()

    companion object Factory {

        // Intent extra keys. newIntent writes neither ARG_CENTER_CODE nor ARG_APPOINTMENT_ID, so
        // for its intents both read as 0. That selects the parcelable-center branch and no
        // particular appointment.
        const val ARG_CENTER_CODE = "argCenterCode"
        const val ARG_CENTER = "argCenter"
        const val ARG_ACTION = "argAction"
        const val ARG_APPOINTMENT_ID = "argAppointmentId"

        // A null center is still put in the bundle, so getParcelableExtra returns null and
        // onCreate falls back to the most recently connected center. A null action is stored as
        // ACTION_DEFAULT_MAP.
        fun newIntent(context: Context, center: Center? = Center.empty(), action: Int? = ACTION_DEFAULT_MAP): Intent {
            val intent = Intent(context, ActivityCenters::class.java)
            val bundle = Bundle()
            bundle.putParcelable(ARG_CENTER, center)
            bundle.putInt(ARG_ACTION, action ?: ACTION_DEFAULT_MAP)
            intent.putExtras(bundle)
            return intent
        }

        // Positions accepted by highlightBottomMenuItem. They are not menu resource ids; each one
        // is mapped to the matching captured MenuItem.
        const val BOTTOM_MENU_ITEM_SEARCH = 0
        const val BOTTOM_MENU_ITEM_YOUR_CENTERS = 1
        const val BOTTOM_MENU_ITEM_APPOINTMENTS = 2

        // Action codes carried by intents. ACTION_APPOINTMENT_REVIEW and
        // ACTION_APPOINTMENT_DETAILS lead to the appointments list; the rest go through
        // showCentersDirectoryFragment, which picks a branch from the code.
        const val ACTION_DEFAULT_MAP = 0
        const val ACTION_DEFAULT_YOUR_CENTERS = 1
        const val ACTION_DEFAULT_SHOW_NEAREST = 2
        const val ACTION_CONNECT_WITH_CENTER = 3
        const val ACTION_MAKE_APPOINTMENT = 4
        const val ACTION_OPEN_CENTER_DETAILS = 5
        const val ACTION_CONNECT_CENTER_DYNAMIC_LINK = 6
        const val ACTION_APPOINTMENT_REVIEW = 7
        const val ACTION_APPOINTMENT_DETAILS = 8
        const val ACTION_MAKE_APPOINTMENT_MYOPIA = 9
        const val ACTION_MAKE_APPOINTMENT_VA = 10
        const val ACTION_MAKE_APPOINTMENT_RG = 11

    }

    /**
     * Public and rewritten by onCreate, onNewIntent and the dynamic-link listener, so it always
     * holds the last action received.
     */
    var mAction = ACTION_DEFAULT_MAP
    /**
     * Id of the appointment a review or details action refers to; 0 when the intent carries none.
     */
    private var mAppointmentIdForAction = 0
    /**
     * Captured in initializeUI. These stay null when the layout has no bottom navigation view,
     * which is why every use goes through ?.
     */
    private var menuItemYourCenters: MenuItem? = null
    private var menuItemAppointmentsList: MenuItem? = null
    private var menuItemSearchResults: MenuItem? = null
    private var menuItemAboutCenters: MenuItem? = null
    /**
     * Assigned in onCreate before any other step reads it.
     */
    private lateinit var mCenter: Center
    /**
     * Empty until a fragment is placed. It then holds "centerDirectoryFragment" or
     * "argCenterAppointmentsFragment". Clearing it forces showCentersDirectoryFragment to replace
     * the fragment instead of reusing the shown one.
     */
    private var currentFragmentTag = String.empty()

    /**
     * Each show method keeps only the latest instance here. renderScreenState and handleErrors
     * send view model results to whatever these references point at.
     */
    private var centerDetailsDialog: CenterDetailsDialog? = null
    private var centerAppointmentDialog: CenterAppointmentDialog? = null
    private var centerAppointmentReviewDialog: CenterAppointmentReviewDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_centers)

        // Null only when the activity has no intent; 0 when the extra is absent.
        val centerCode = intent?.getIntExtra(ARG_CENTER_CODE, 0)
        // Example: a centerCode of 12 picks the entry in App.currentCenterList whose code is 12.
        // If no entry has that code, the most recently connected center is used.
        mCenter = when (centerCode) {
            //new center intent to connect
            0 -> intent.getParcelableExtra<Center>(ARG_CENTER) ?: App.getMostRecentlyConnectedCenter()
            //center notification intent
            else -> App.currentCenterList.find { it.code == centerCode } ?: App.getMostRecentlyConnectedCenter()
        }
        mCenter.updateConnectedWUser()
        // Read after mCenter is resolved, because an open-details action replaces the resolved
        // center with an empty one carrying only the code.
        mAction = intent.getIntExtra(ARG_ACTION, ACTION_DEFAULT_MAP)
        // A push that names a center: the directory fetches that center by its code and opens it.
        if (mAction == Notifications.ACTION_OPEN_CENTER_DETAILS) mCenter = Center.emptyWithCode(centerCode ?: 0)
        mAppointmentIdForAction = intent.getIntExtra(ARG_APPOINTMENT_ID, 0)

        // setContentView must run first, because the toolbar and bottom menu look up views in the
        // layout. The observers are registered before any navigation, so dialog results that
        // arrive later reach updateUI.
        initializeRegularServiceConnection()
        configureToolbar()
        initializeUI()
        initStates()

        // A dynamic link is checked before the intent's own action.
        if (!handleDeepLink(intent)) {
            if (mAction == ACTION_APPOINTMENT_REVIEW || mAction == ACTION_APPOINTMENT_DETAILS) {
                navigateToCenterAppointmentsFragment(mAppointmentIdForAction, mAction)
            } else {
                showCentersDirectoryFragment(mCenter, mAction)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Review and details actions open the appointments list; every other action goes down the
        // directory path.
        mAction = intent?.getIntExtra(ARG_ACTION, ACTION_DEFAULT_MAP) ?: ACTION_DEFAULT_MAP
        // A missing intent or extra gives 0, so no appointment is selected.
        mAppointmentIdForAction = intent?.getIntExtra(ARG_APPOINTMENT_ID, 0) ?: 0
        // Resolved the same way as in onCreate: 0 uses the parcelable center, any other code is
        // looked up in the current center list.
        val centerCode = intent?.getIntExtra(ARG_CENTER_CODE, 0)
        mCenter = when (centerCode) {
            //new center intent to connect
            0 -> intent?.getParcelableExtra<Center>(ARG_CENTER) ?: App.getMostRecentlyConnectedCenter()
            //center notification intent
            else -> App.currentCenterList.find { it.code == centerCode } ?: App.getMostRecentlyConnectedCenter()
        }
        // A push that names a center: a new directory fetches that center by its code and opens it.
        if (mAction == Notifications.ACTION_OPEN_CENTER_DETAILS) {
            mCenter = Center.emptyWithCode(centerCode ?: 0)
            // Clearing the tag makes showCentersDirectoryFragment build a new directory for the
            // named center. Otherwise an already shown directory would only open the details
            // dialog with an empty center.
            currentFragmentTag = String.empty()
        }

        // When a directory is already shown, non-review actions reach the else branch of
        // showCentersDirectoryFragment and act on the existing fragment.
        if (!handleDeepLink(intent)) {
            if (mAction == ACTION_APPOINTMENT_REVIEW || mAction == ACTION_APPOINTMENT_DETAILS) {
                navigateToCenterAppointmentsFragment(mAppointmentIdForAction, mAction)
            } else {
                showCentersDirectoryFragment(mCenter, mAction)
            }
        }
    }

    private fun initStates() {
        // Both streams are observed with this activity as lifecycle owner, so callbacks arrive
        // only while it is started.
        mViewModel.state.observe(this, Observer(::updateUI))
        mViewModel.failure.observe(this, Observer(::handleErrors))
    }

    /**
     * Loading shows the full-screen loader. Render leads to renderScreenState, whose first step
     * hides it again.
     */
    private fun updateUI(centerScreenState: ScreenState<CenterScreenState>) {
        when (centerScreenState) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> renderScreenState(centerScreenState.renderState)
        }
    }

    private fun initializeUI() {

        // Without this view the menu items stay null and the bottom bar wiring is skipped.
        val toolbarBottomMenu = findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)

        if (toolbarBottomMenu != null) {
            menuItemYourCenters = toolbarBottomMenu.menu.findItem(R.id.action_your_centers)
            menuItemSearchResults = toolbarBottomMenu.menu.findItem(R.id.action_search_centers)
            menuItemAppointmentsList = toolbarBottomMenu.menu.findItem(R.id.action_appointments)

            // Group 0 is made checkable and exclusive, so only one bottom item appears selected at
            // a time.
            toolbarBottomMenu.menu.setGroupCheckable(0, true,true)
            // Returning true for every item lets the tapped item show as selected. The
            // appointments item is also checked explicitly after navigating.
            toolbarBottomMenu.setOnItemSelectedListener { item ->
                when(item.itemId){
                    // With the directory already shown, these taps call methods on the existing
                    // fragment; otherwise a new directory is created with Center.empty() and the
                    // given action.
                    R.id.action_search_centers -> showCentersDirectoryFragment(action = ACTION_DEFAULT_SHOW_NEAREST)
                    R.id.action_your_centers -> showCentersDirectoryFragment(action = ACTION_DEFAULT_YOUR_CENTERS)
                    R.id.action_appointments ->{
                        // The loader is hidden only by hideLoader, which this class calls on every
                        // view model result or failure.
                        showLoader()
                        navigateToCenterAppointmentsFragment()
                        menuItemAppointmentsList?.isChecked = true
                    }
                }
                true
            }

        }

    }

    private fun configureToolbar() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar_profile)
        setSupportActionBar(toolbar)
        // The action bar title is blanked because the profile name is shown in a separate
        // TextView.
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = ""
        }

        val tvToolbarTitle = findViewById<TextView>(R.id.tv_toolbar_title)
        if (tvToolbarTitle != null) {
            // getNameOrAlias receives the profile string to use as a fallback.
            tvToolbarTitle.text = App.currentProfile.getNameOrAlias(getString(R.string.profile))
        }
        toolbar?.overflowIcon?.setTint(getColor(R.color.black))

        val avatar = findViewById<UserAvatar>(R.id.ua_toolbar_avatar)
        avatar?.setImageFromString(this, App.currentProfile.image)
        // isDisconnected replaces this listener with an empty one, and isConnected restores it.
        avatar?.setOnClickListener {
            navigateToProfileEdit(App.currentProfile)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.centers_menu, menu)
        // Kept after inflation; the options menu may be null, in which case this stays null.
        menuItemAboutCenters = menu?.findItem(R.id.action_centers_about)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Checks the bottom item that matches the given position. An unknown position does nothing.
     */
    fun highlightBottomMenuItem(itemId: Int, itemTitle: String = String.empty()) {
        when(itemId){
            BOTTOM_MENU_ITEM_SEARCH -> {
                menuItemSearchResults?.isChecked = true
                // The search item's title changes only when a non-empty title is given. Example:
                // highlightBottomMenuItem(BOTTOM_MENU_ITEM_SEARCH, "Results") checks the item and
                // renames it, while the default empty title only checks it.
                if(itemTitle.count() > 0){
                    menuItemSearchResults?.title = itemTitle
                }
            }
            BOTTOM_MENU_ITEM_YOUR_CENTERS -> if (menuItemYourCenters != null) {
                menuItemYourCenters?.isChecked = true
                Utils.Log("Checked centers")
            }
            BOTTOM_MENU_ITEM_APPOINTMENTS -> {
                menuItemAppointmentsList?.isChecked = true
            }
        }
    }

    fun showCentersDirectoryFragment(center: Center = Center.empty(), action: Int) {
        // The directory is created only when it is not the recorded fragment. Once it is shown,
        // the action is applied to the existing fragment or to a dialog.
        val currentFragment = currentFragmentTag == "centerDirectoryFragment"
        if (!currentFragment) {

            // The last argument is true for every action except ACTION_DEFAULT_MAP.
            supportFragmentManager.homeNavigationReplace(
                    CenterDirectoryFragment.newInstance(App.currentProfile, center, action),
                    "centerDirectoryFragment",
                    R.id.frmMain,
                    action != ACTION_DEFAULT_MAP)
            currentFragmentTag = "centerDirectoryFragment"

        } else {

            when (action) {
                ACTION_DEFAULT_MAP -> {
                    // The base activity's location request, with true passed through.
                    requestLastKnownLocation(true)
                }
                ACTION_OPEN_CENTER_DETAILS, ACTION_CONNECT_WITH_CENTER -> {
                    showCenterDetailsDialog(center)
                }
                ACTION_DEFAULT_SHOW_NEAREST ->  {
                    // The cast yields null if no fragment with the tag exists, in which case the
                    // call is skipped.
                    val centerDirectoryFragment = supportFragmentManager.findFragmentByTag("centerDirectoryFragment") as? CenterDirectoryFragment
                    centerDirectoryFragment?.requestLocationAndSearchNearestCenters()
                }
                ACTION_DEFAULT_YOUR_CENTERS -> {
                    val centerDirectoryFragment = supportFragmentManager.findFragmentByTag("centerDirectoryFragment") as? CenterDirectoryFragment
                    centerDirectoryFragment?.showConnectedCenters()
                }
                // All four booking actions open the booking dialog with that action. Example:
                // ACTION_MAKE_APPOINTMENT_VA while the directory is shown opens
                // CenterAppointmentDialog with action 10.
                ACTION_MAKE_APPOINTMENT,
                ACTION_MAKE_APPOINTMENT_MYOPIA,
                ACTION_MAKE_APPOINTMENT_VA,
                ACTION_MAKE_APPOINTMENT_RG -> {
                    showCenterAppointmentDialog(center, action = action)
                }
                // Codes without a branch, such as ACTION_CONNECT_CENTER_DYNAMIC_LINK, do nothing
                // while the directory is already shown.
                52 -> onChatSelected(center)
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_centers_about -> {
                // The event is logged only when the analytics instance is non-null.
                App.firebaseAnalytics?.logEvent("centers_helper", Bundle())
                StyledDialog(this,
                        0,
                        getString(R.string.about_centers_dialog_title),
                        getText(R.string.about_centers_dialog_explanation),
                        getString(R.string.close))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the appointments list, or, when it is already shown, opens the details or review
     * dialog of the appointment with the given id.
     */
    private fun navigateToCenterAppointmentsFragment(appointmentId: Int? = 0, type: Int? = ACTION_DEFAULT_MAP) {

        // Stays empty if no loaded appointment in the fragment's mAppointments has the requested
        // code. The dialogs then receive an empty appointment and that appointment's center.
        var foundAppointment = Appointment.empty()
        if(currentFragmentTag == "argCenterAppointmentsFragment"){

            getCurrentFragment()?.let{
                foundAppointment = (it as? CenterAppointmentsFragment)?.mAppointments?.find { appointment -> appointment.code == appointmentId } ?: Appointment.empty()
            }

            // A bottom-nav tap passes id 0 with ACTION_DEFAULT_MAP. While the list is shown, the
            // lookup still runs but neither branch matches, so nothing opens.
            when(type){
                ACTION_APPOINTMENT_DETAILS -> {
                    showCenterAppointmentDialog(foundAppointment.center, foundAppointment)
                }
                ACTION_APPOINTMENT_REVIEW -> {
                    // A missing rating is passed as 0.
                    showAppointmentReviewDialog(foundAppointment.center, foundAppointment, foundAppointment.review.rating ?: 0)
                }
            }

        }else{
            // On first display the type and the appointment id are handed to the fragment instead
            // of opening a dialog here.
            supportFragmentManager.homeNavigationReplace(
                    CenterAppointmentsFragment.newInstance(App.currentProfile, type, appointmentId),
                    "argCenterAppointmentsFragment",
                    R.id.frmMain,
                    true)

            // The tag is set only after the replace is requested, so later calls see the list as
            // the current fragment.
            currentFragmentTag = "argCenterAppointmentsFragment"
        }

    }

    /**
     * Returns null while the tag is empty or no fragment carries it.
     */
    private fun getCurrentFragment(): Fragment? =
            supportFragmentManager.findFragmentByTag(currentFragmentTag)


    private fun handleErrors(failure: Failure?) {
        // Every failure hides the loader, undoing the Loading state shown by updateUI.
        hideLoader()
        // Each failure type goes to the dialog it concerns. The isFinishing and isDestroyed checks
        // keep dialog calls from running on an activity that is closing.
        when (failure) {
            is Failure.NullResult -> Toast.makeText(this, getString(R.string.username_null), Toast.LENGTH_SHORT).show()
            is GetAvailableServices.AvailableServicesFailure -> {
                // The guard covers only the dismiss; the failure StyledDialog is built in every
                // case.
                if(!isFinishing && !isDestroyed)
                    centerAppointmentDialog?.dismiss()
                StyledDialog(this,
                        3,
                        getString(R.string.available_services_failure_title),
                        getString(R.string.available_services_failure),
                        getString(R.string.got_it))
            }
            is GetAvailableAppointmentHours.NoAvailableHoursFailure ->{
                if(!isFinishing && !isDestroyed)
                    // The booking dialog stays open and handles the lack of hours itself.
                    centerAppointmentDialog?.onNoAvailableHoursForService()
            }
            is Failure.AppointmentNotCreatedFailure -> {
                StyledDialog(this,
                        3,
                        getString(R.string.appointment_creation_failure_title),
                        getString(R.string.appointment_creation_failure, failure.appointment.center.getNiceName()),
                        getString(R.string.got_it))

                if(!isFinishing && !isDestroyed) {
                    // The booking dialog stays open with its loader stopped, so the user can
                    // retry.
                    centerAppointmentDialog?.hideLoader()

                }
            }
            is Failure.AppointmentNotEditedFailure -> {
                StyledDialog(this,
                        3,
                        getString(R.string.appointment_editing_failure_title),
                        getString(R.string.appointment_editing_failure, failure.appointment.center.getNiceName()),
                        getString(R.string.got_it))

                if(!isFinishing && !isDestroyed)
                    centerAppointmentDialog?.hideLoader()
            }
            is PutAppointmentReview.AppointmentNotReviewed -> {
                if(!isFinishing && !isDestroyed)
                    // false tells the review dialog that submission failed; the success path
                    // passes true.
                    centerAppointmentReviewDialog?.onReviewSubmissionResult(false)
            }
            is Failure.AppointmentNotDeletedFailure -> {
                StyledDialog(this,
                        3,
                        getString(R.string.appointment_creation_failure_title),
                        getString(R.string.appointment_creation_failure, failure.appointment.center.getNiceName()),
                        getString(R.string.got_it))

                if(!isFinishing && !isDestroyed)
                    centerAppointmentDialog?.hideLoader()
            }
            else -> {
                // A null failure also lands here and shows the generic error toast.
                Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun renderScreenState(centerScreenState: CenterScreenState?) {
        // Every rendered state first hides the loader shown by updateUI on Loading.
        hideLoader()
        when (centerScreenState) {
            is CenterScreenState.OnAvailableScheduleObtained -> {
                if(!isFinishing && !isDestroyed)
                    centerAppointmentDialog?.onReceiveOpeningDays(centerScreenState.schedule)
            }
            is CenterScreenState.OnCenterServicesObtained -> {
                if(!isFinishing && !isDestroyed)
                    centerAppointmentDialog?.onReceiveAvailableServices(centerScreenState.services)
            }
            is CenterScreenState.OnAppointmentCreated -> {
                val appointment = centerScreenState.appointment
                // Contact data from the new appointment is saved under the current profile's code,
                // with a null phone stored as "". This runs before the guard, so it happens even
                // while the activity is finishing.
                App.sharedPreferencesManager.addContactDataLocally(App.currentProfile.code, appointment.email, appointment.phone ?: "")
                if(!isFinishing && !isDestroyed)
                    centerAppointmentDialog?.onAppointmentSuccess(centerScreenState.appointment)
            }
            is CenterScreenState.OnAppointmentEdited -> {
                if(!isFinishing && !isDestroyed)
                    centerAppointmentDialog?.onAppointmentSuccess(centerScreenState.appointment, false)
            }
            is CenterScreenState.OnAppointmentReviewed -> {
                (supportFragmentManager.findFragmentByTag("argCenterAppointmentsFragment") as? CenterAppointmentsFragment)?.getAppointments()
                if(!isFinishing && !isDestroyed)
                    centerAppointmentReviewDialog?.onReviewSubmissionResult(true)
            }
            is CenterScreenState.OnAppointmentDeleted -> {
                if(!isFinishing && !isDestroyed)
                    // The booking dialog is dismissed before the confirmation dialog is built, and
                    // the list then removes the appointment locally.
                    centerAppointmentDialog?.dismiss()
                StyledDialog(this,
                        2,
                        getString(R.string.appointment_deleted_title),
                        getString(R.string.appointment_deleted_body, centerScreenState.appointment.center.getNiceName()),
                        getString(R.string.got_it))

                (supportFragmentManager.findFragmentByTag("argCenterAppointmentsFragment") as? CenterAppointmentsFragment)?.onAppointmentDeleted(centerScreenState.appointment)

            }
            // Null and any other state render nothing beyond hiding the loader.
            null -> {
            }
            else -> {}
        }
    }

    fun showCenterDetailsDialog(center: Center, bundle: Bundle? = null) {

        // A new dialog is created on every call. The reference is replaced even when the activity
        // is finishing and the dialog is never shown.
        centerDetailsDialog = CenterDetailsDialog.newInstance(center, bundle)
        if(!isFinishing && !isDestroyed)
            centerDetailsDialog?.show(supportFragmentManager ,"centerDetailsDialog")

    }

    fun updateCenterDetailsDialog(center: Center, searchResultsCenters: List<Center>?) {

        searchResultsCenters?.let{
            // Only the matching search result is marked as not connected; a missing list or no
            // match changes nothing.
            it.find { searchedCenter ->  searchedCenter.code == center.code }?.isConnectedWithUser = false
        }

        // Only a dialog that is visible and not being removed is updated, so calls made after
        // dismissal are skipped.
        if(centerDetailsDialog?.dialog?.isShowing == true && centerDetailsDialog?.isRemoving == false)
            centerDetailsDialog?.onCenterConnectedOrDisconnected(center)

    }

    //Directory Handlers
    override fun onCallSelected(center: Center) {
        // The directory callbacks forward to the directory fragment found by tag. When no such
        // fragment exists, the request is dropped.
        val centerDirectoryFragment = supportFragmentManager.findFragmentByTag("centerDirectoryFragment") as? CenterDirectoryFragment
        centerDirectoryFragment?.onCallCenter(center)
    }

    override fun onChatSelected(center: Center) {
        val centerDirectoryFragment = supportFragmentManager.findFragmentByTag("centerDirectoryFragment") as? CenterDirectoryFragment
        centerDirectoryFragment?.onSendEmail(center)
        }

    override fun onRouteSelected(center: Center) {
        // Builds a maps directions URL from the center's latitude and longitude and opens it with
        // an ACTION_VIEW intent.
        val gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${center.location.latitude},${center.location.longitude}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        startActivity(mapIntent)

        // Analytics logging runs only when the instance exists and records the center's name and
        // code.
        App.firebaseAnalytics?.let{
            val bundle = Bundle()
            bundle.putString("center_name", center.name)
            bundle.putInt("center_id", center.code)
            it.logEvent("route_center", bundle)
        }
    }

    override fun onConnectRequest(center: Center) {
        val centerDirectoryFragment = supportFragmentManager.findFragmentByTag("centerDirectoryFragment") as? CenterDirectoryFragment
        centerDirectoryFragment?.onCenterConnectRequest(center)
    }

    override fun onDisconnectRequest(center: Center){
        val centerDirectoryFragment = supportFragmentManager.findFragmentByTag("centerDirectoryFragment") as? CenterDirectoryFragment
        centerDirectoryFragment?.onCenterDisconnectRequest(center)
    }

    override fun onNewAppointmentSelected(center: Center) {
        // Uses the defaults, an empty appointment and ACTION_MAKE_APPOINTMENT.
        showCenterAppointmentDialog(center)
    }

    //CenterSearch Results -> Center details
    fun onCenterConnectedOrDisconnected(center: Center) {
        centerDetailsDialog?.onCenterConnectedOrDisconnected(center)
    }

    //Center details -> Make an Appointment
    fun showCenterAppointmentDialog(
            center: Center,
            appointment: Appointment = Appointment.empty(),
            action: Int = ACTION_MAKE_APPOINTMENT
    ) {

        // An empty appointment is passed for a new booking; onEditAppointmentSelected passes the
        // existing appointment instead.
        centerAppointmentDialog = CenterAppointmentDialog.newInstance(center, appointment, action)
        if(!isFinishing && !isDestroyed)
            centerAppointmentDialog?.show(supportFragmentManager ,"centerAppointmentDialog")

    }

    fun onEditAppointmentSelected(appointment: Appointment) {
        // mCenter is switched to the appointment's center so later steps refer to the same center.
        mCenter = appointment.center
        showCenterAppointmentDialog(mCenter, appointment)
    }

    override fun onAppointmentCreated(appointment: Appointment) {
        // Create, edit and cancel go to the view model. Their outcomes return as
        // OnAppointmentCreated, OnAppointmentEdited and OnAppointmentDeleted states or as the
        // matching failures.
        mViewModel.createAppointment(appointment)
    }

    override fun onAppointmentEdited(appointment: Appointment) {
        mViewModel.putAppointmentEdit(appointment)
    }

    override fun onAppointmentCanceled(appointment: Appointment) {
        mViewModel.deleteAppointment(appointment)
    }

    override fun onAppointmentRouteSelected(center: Center) = onRouteSelected(center)

    fun requestCenterAvailableServices(center: Center){
        // Only the center code is sent. The result arrives as OnCenterServicesObtained or as
        // AvailableServicesFailure.
        mViewModel.getAvailableServices(center.code)
    }

    fun requestOpeningDays(serviceItem: String, center: Center){

        // Calendar.add on DAY_OF_WEEK moves the date forward one day. Example: called on the 10th,
        // the range runs from the 11th to the 10th six months later.
        val fromCal = Calendar.getInstance()
        fromCal.add(Calendar.DAY_OF_WEEK, 1)
        val toCal = Calendar.getInstance()
        toCal.add(Calendar.MONTH, 6)
        mViewModel.requestOpeningDaysForService(center, serviceItem, fromCal, toCal)

    }

    override fun onReviewSubmitted(appointmentCode: Int, attended: Boolean, review: AppointmentReview?) {
        // A null review is sent as an empty comment with rating 0.
        val reviewComment = review?.comment ?: String.empty()
        val reviewRate = review?.rating ?: 0
        mViewModel.putAppointmentReview(appointmentCode, reviewComment, reviewRate)

    }

    fun showAppointmentReviewDialog(
            center: Center,
            appointment: Appointment = Appointment.empty(),
            rating: Int
    ) {

        // The rating is passed separately; navigateToCenterAppointmentsFragment supplies the
        // appointment's stored rating or 0.
        centerAppointmentReviewDialog = CenterAppointmentReviewDialog.newInstance(center, appointment, rating)
        if(!isFinishing && !isDestroyed)
            centerAppointmentReviewDialog?.show(supportFragmentManager ,"centerAppointmentDialog")

    }

    fun showLoader() {
        // Looked up on each call; when the layout has no loader view, both methods do nothing.
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.show()
    }

    fun hideLoader() {
        findViewById<LinearLayout>(R.id.ll_loader_fullscreen)?.hide()
    }

    fun showStatus(statusMessage: String, listener: View.OnClickListener? = null) {
        findViewById<StatusBar>(R.id.sb_status_bar)?.showMessage(statusMessage)
        // The click listener is replaced only when one is given; otherwise the previous one stays
        // attached.
        listener?.let {
            findViewById<StatusBar>(R.id.sb_status_bar)?.setOnClickListener(it)
        }
    }

    fun hideStatus() {
        findViewById<StatusBar>(R.id.sb_status_bar)?.hide()
    }

    override fun isConnected() {
        // The directory is told only when it is the recorded current fragment.
        val currentFragment = getCurrentFragment()
        if (currentFragment != null && currentFragmentTag == "centerDirectoryFragment") {
            (currentFragment as? CenterDirectoryFragment)?.isConnected()
        }
        // Restores the avatar's profile navigation, which isDisconnected turns off.
        findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setOnClickListener {
            navigateToProfileEdit(App.currentProfile)
        }
        hideStatus()
    }

    override fun isDisconnected() {
        val currentFragment = getCurrentFragment()
        if (currentFragment != null && currentFragmentTag == "centerDirectoryFragment") {
            (currentFragment as? CenterDirectoryFragment)?.isDisconnected()
        }
        // The empty listener makes avatar taps do nothing while offline.
        findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setOnClickListener {

        }
        showStatus(getString(R.string.status_offline))
    }

    override fun onBackPressed() {
        //Handle On Back now as a central backPressed on the ActivityCenters in order to know when the parent fragment must close
        val tvToolbarTitle = findViewById<TextView>(R.id.tv_toolbar_title)
        // The toolbar title and avatar are reset on every back press, before deciding whether to
        // leave.
        if (tvToolbarTitle != null) {
            tvToolbarTitle.text = App.currentProfile.getNameOrAlias(getString(R.string.profile))
        }

        val avatar = findViewById<UserAvatar>(R.id.ua_toolbar_avatar)
        avatar?.setImageFromString(this, App.currentProfile.image)

        // Defaults to true, so a missing fragment or a failed cast lets the activity finish.
        var parentCanFinish = true

        val currentFragment = getCurrentFragment()

        if (currentFragment != null) {
            if(currentFragmentTag == "centerDirectoryFragment"){
                // The directory's own onBackPressed decides; a null result counts as allowing
                // finish.
                parentCanFinish = ((currentFragment as? CenterDirectoryFragment))?.onBackPressed() ?: true
            }
        }

        if(currentFragmentTag == "argCenterAppointmentsFragment"){
           // With exactly one back stack entry the activity closes. Otherwise the entry is popped
           // and the tag is set back to the directory, since the appointments list was opened over
           // it.
           if(supportFragmentManager.backStackEntryCount == 1){
               finish()
           }else{
               supportFragmentManager.popBackStack()
               currentFragmentTag = "centerDirectoryFragment"
               return
           }
        }
        else if (currentFragmentTag == "centerDirectoryFragment" && parentCanFinish) {
            finish()
        }

    }

    //Deep Links
    private fun handleDeepLink(intent: Intent?): Boolean {

        // Only the success listener below sets this flag.
        var handled = false

        if (intent != null) {
            // The listener is registered with this activity, so the Task API removes it when the
            // activity stops.
            Firebase.dynamicLinks
                    .getDynamicLink(intent)
                    .addOnSuccessListener(this) { pendingDynamicLinkData ->
                        pendingDynamicLinkData?.let {
                            val deepLink: Uri? = pendingDynamicLinkData.link
                            deepLink?.let {
                                Utils.Log("getDynamicLink on success -> $deepLink")

                                try {
                                    // A non-numeric center_id throws NumberFormatException, which
                                    // the catch below prints; an absent parameter skips the block.
                                    val centerCode = deepLink.getQueryParameter("center_id")?.toInt()

                                    centerCode?.let {
                                        // A profile code of 0 has no session. The center code is
                                        // saved in shared preferences, the access screen is
                                        // started and this activity finishes.
                                        if(App.currentProfile.code == 0){
                                            Utils.Log("Dynamic Link centerCode obtained NO SESSION -> $centerCode")
                                            App.sharedPreferencesManager.dynamicLinkCenterCode = centerCode
                                            startActivity(Intent(this, AccessActivity::class.java))
                                            finish()
                                        }else{
                                            Utils.Log("Dynamic Link centerCode obtained -> $centerCode")
                                            // Clearing the tag makes the directory be replaced.
                                            // Example: center_id=37 with a signed-in profile
                                            // builds a directory for Center.emptyWithCode(37) with
                                            // action 6.
                                            currentFragmentTag = String.empty()
                                            mAction = ACTION_CONNECT_CENTER_DYNAMIC_LINK
                                            showCentersDirectoryFragment(Center.emptyWithCode(centerCode), ACTION_CONNECT_CENTER_DYNAMIC_LINK)
                                            handled = true
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
        }

        return handled

    }

}
