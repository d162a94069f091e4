/*
 * Shows a map and a bottom-sheet list of centers for one profile, where the user can search near a
 * location, by typed text or by panning the map, and can connect to, disconnect from or contact a
 * center. Nothing is set up until the location permission request returns granted. After that, the
 * view model's state and failure LiveData drive most rendering, and the host activity pushes
 * last-known-location updates through a delegate that starts a 50 km search. Results are sorted by
 * distance, given to the adapter and drawn as image markers that Glide loads asynchronously.
 * Tapping a list item or a tagged marker fetches that center and opens a details dialog, whose
 * actions arrive back through the public on... methods.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.lifecycleActivity
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.adapters.CenterRecyclerAdapter
import org.drasalix.myopia.kotlin.presentation.dialogs.CenterDetailsDialog
import org.drasalix.myopia.kotlin.presentation.dialogs.WebViewDialog
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity

/**
 * Implements OnMapReadyCallback so that configureUI can pass itself to getMapAsync. Every
 * map-dependent method checks googleMap for null, because the map arrives asynchronously and may
 * not exist yet when results render.
 */
class CenterDirectoryFragment : Fragment(), OnMapReadyCallback {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Bottom navigation items looked up in configureUI; applyModeUX checks them and renames them,
     * and stays null-safe when the menu lacks them.
     */
    private var menuItemYourCenters: MenuItem? = null
    private var menuItemSearchResults: MenuItem? = null
    /**
     * Resolved once in onCreate and sent with every search, connect and disconnect request.
     */
    internal lateinit var thisFragmentProfile: Profile
    /**
     * Holds a center to select as soon as the map is ready; onMapReady resets it to Center.empty()
     * after using it.
     */
    private lateinit var centerToShow: Center
    private var centerDetailsDialog: CenterDetailsDialog? = null
    private var webViewDialog: WebViewDialog? = null
    private var mAdapter: CenterRecyclerAdapter? = null
    private var googleMap: GoogleMap? = null
    private var mainMarker: Marker? = null
    /**
     * The highlighted marker for the selected center; it has no tag, so the marker click listener
     * returns false for it.
     */
    internal var currentItemMarker: Marker? = null
    /**
     * Stays null when no result markers exist; markers are appended as their images finish
     * loading, so the list order follows load completion and not the result order.
     */
    internal var searchResultsMarkers: ArrayList<Marker>? = null
    /**
     * Read from arguments and compared with 3 before a center is connected automatically;
     * showCenterDetailsDialog resets it to 0 after it has been passed to a dialog once.
     */
    private var centerActionToOpen = 0
    /**
     * Counts dialogs opened with a pending action. Together with centerActionToOpen, it makes the
     * action reach only the first details dialog.
     */
    private var centerActionCalls = 0
    private var noCentersDialogShownOnce = false
    /**
     * Guards the connect and disconnect requests; isConnected sets it to true.
     */
    private var isNetworkConnected = true
    /**
     * The latest non-empty search results, sorted by distance; updateCenterDetailsDialog updates
     * connection flags on these objects in place.
     */
    internal var searchResultsCenters: List<Center>? = null
    /**
     * The last mode passed to applyModeUX. It starts at MODE_INIT so that the first non-empty
     * result list is shown collapsed.
     */
    var mode = 0
    /**
     * Map point where result markers were last placed. The camera idle listener measures against
     * it to decide whether to search again.
     */
    var lastMarkersLocation = Location("drasaLixLocation")
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Pixels per dp. The 4f default is replaced in onCreate; at density 2.0 it becomes 2, so a
     * marker is 50 * 2 = 100 px.
     */
    internal var dp = 4f
    internal val mViewModel: CenterDirectoryFragmentViewModel by viewModel()

    /**
     * Registered with the host activity in onCreate and called back when a location fix is
     * available.
     */
    private val lastKnownLocationListener: DrasaLixActivity.LastKnownLocationInterface =
        object : DrasaLixActivity.LastKnownLocationInterface {
            override fun onLastKnownLocationReceived() {

                val lastKnownLocation = App.lastKnownLocation
                // Gives the adapter the user location so it can work with distances.
                mAdapter?.userLocation = lastKnownLocation
                // Coordinate search with no text, limited to MAX_DISPLAYED_DISTANCE_KM around the
                // fix.
                mViewModel.search(
                    null,
                    lastKnownLocation.latitude.toString(),
                    lastKnownLocation.longitude.toString(),
                    MAX_DISPLAYED_DISTANCE_KM,
                    thisFragmentProfile
                )
                centerMapOnLocation(lastKnownLocation)
                updateUserLocationMarker(lastKnownLocation)
            }

            // Unused here: the fragment requests and handles permission itself in
            // onRequestPermissionsResult.
            override fun onLocationPermissionGranted() {}
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fallback order: the profile argument, then App.currentProfile, then an empty profile, so
        // thisFragmentProfile is always initialised.
        thisFragmentProfile = arguments?.getParcelable<Profile>(ARG_PROFILE) ?: App.currentProfile
                ?: Profile.empty()
        centerToShow = arguments?.getParcelable<Center>(ARG_CENTER_TO_SHOW) ?: Center.empty()
        // Bundle.getInt returns 0 when the key is missing, so fragments built with newInstance get
        // action 0.
        centerActionToOpen = arguments?.getInt(ARG_CENTER_ACTION) ?: 0

        // Converts 1 dp to pixels for the marker size and the map padding.
        dp =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)

        (lifecycleActivity as? ProfileDetailActivity)?.setLastKnownLocationDelegate(
            lastKnownLocationListener
        )

        // The center is fetched right away for this action value; the OnCenterObtained render then
        // connects it and opens its dialog.
        if (centerActionToOpen == 3) {
            mViewModel.getCenter(centerToShow.code)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Only inflates the layout. Views are wired after permission is granted, because
        // initializeFragment is reached only through the permission callback.
        return inflater.inflate(R.layout.fragment_profile_centers, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Skipped when the fragment has no context. The on... action methods that log through
        // firebaseAnalytics depend on this having run.
        context?.also {
            firebaseAnalytics = FirebaseAnalytics.getInstance(it)
            firebaseAnalytics.logEvent("fragment_profile_centers", Bundle())
        }

        // Asks every time the view is created; setup continues in onRequestPermissionsResult.
        checkForLocationPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_LOCATION_PERMISSION) {

            // Starts as true, so an empty grantResults array, which Android can send when the
            // request is interrupted, also leads to initializeFragment.
            var permissionsGranted = true

            for (grantResult in grantResults) {

                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false
                    break
                }

            }

            // Any denied permission closes the screen by sending a back press to the host
            // activity, which is cast to ProfileDetailActivity here.
            if (permissionsGranted) {
                initializeFragment()
            } else {
                (requireActivity() as ProfileDetailActivity).onBackPressed()
            }

        }

    }

    /**
     * Requests fine and coarse location together under REQUEST_LOCATION_PERMISSION; the result
     * comes back in onRequestPermissionsResult.
     */
    private fun checkForLocationPermission() {

        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).toTypedArray()
        requestPermissions(permissions, REQUEST_LOCATION_PERMISSION)

    }

    /**
     * Order matters: observers start first, then the adapter that renders use. configureUI looks
     * up the bottom sheet and menu items before initListeners attaches callbacks to them.
     */
    private fun initializeFragment() {

        (lifecycleActivity as? ProfileDetailActivity)?.requestLastKnownLocation(true)

        initStates()
        initializeRecyclerAdapter()
        configureUI()
        initListeners()
    }

    private fun initStates() {
        // Bound to viewLifecycleOwner, so observation stops when the view is destroyed.
        mViewModel.state.observe(viewLifecycleOwner, ::updateUI)
        mViewModel.failure.observe(viewLifecycleOwner, {
            handleErrors(
                it
            )
        })
    }

    private fun configureUI() {

        // Picks up a dialog the child fragment manager restored under the same tag that
        // showCenterDetailsDialog uses, so updates reach it.
        centerDetailsDialog =
            childFragmentManager.findFragmentByTag("centerDetailsDialog") as? CenterDetailsDialog
        (childFragmentManager.findFragmentById(R.id.fr_map) as? SupportMapFragment)?.getMapAsync(
            this
        )

        // The layout must contain ll_bottom_sheet inside a CoordinatorLayout with a bottom sheet
        // behaviour, or BottomSheetBehavior.from throws.
        bottomSheetBehavior =
            BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.ll_bottom_sheet))

        // Fills the activity's toolbar avatar and title from the profile; the alias fallback gets
        // the generic profile string.
        lifecycleActivity?.also { activity ->

            activity.findViewById<UserAvatar>(R.id.ua_toolbar_avatar)?.setImageFromString(
                activity,
                thisFragmentProfile.image
            )
            activity.findViewById<TextView>(R.id.tv_toolbar_title)?.text =
                thisFragmentProfile.getNameOrAlias(getString(R.string.profile))
        }

        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.also {
            menuItemYourCenters = it.menu.findItem(R.id.action_your_centers)
            menuItemSearchResults = it.menu.findItem(R.id.action_search_centers)
        }

    }

    private fun initListeners() {

        // Every edit of the search field can start a text search; clearing the field
        // programmatically goes through this watcher too.
        requireView().findViewById<EditText>(R.id.et_search)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val searchField = requireView().findViewById<EditText>(R.id.et_search)

                // Searches only when the user is typing (the field has focus) and
                // ValidateInput.location accepts the text; otherwise the keyboard is hidden.
                if (searchField != null && searchField.hasFocus()) {

                    if (ValidateInput.location(requireView().findViewById<EditText>(R.id.et_search)?.text.toString())) {
                        // Text search: the coordinates and radius are null, and the final false is
                        // passed to the view model with them.
                        mViewModel.search(
                            requireView().findViewById<EditText>(R.id.et_search)?.text.toString(),
                            null,
                            null,
                            null,
                            thisFragmentProfile,
                            false
                        )
                    }

                } else {

                    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                        view?.windowToken,
                        0
                    )

                }
                // After any change the button is marked activated, so its next click takes the
                // clear branch below.
                requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isActivated =
                    true
            }
        })

        requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
                    // Clearing a non-empty field runs the watcher above, which sets isActivated to
                    // true before the check below.
                    requireView().findViewById<EditText>(R.id.et_search)?.text?.clear()
                    mAdapter?.clean()
                    // Activated button: clear the search, go back to the user's location and list
                    // the connected centers. Inactive button: request a new location fix, whose
                    // listener runs a nearby search, and mark the button activated.
                    if (requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isActivated == true) {
                        requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isActivated =
                            false
                        centerMapOnLocation(App.lastKnownLocation)
                        showConnectedCenters()
                    } else {
                        (lifecycleActivity as? ProfileDetailActivity)?.requestLastKnownLocation(
                            true
                        )
                        requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isActivated =
                            true
                    }
                }
            })

        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)
            ?.setOnNavigationItemSelectedListener(object :
                BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {

                    when (item.itemId) {
                        // The search tab resets the field and list and requests a location fix;
                        // the fix listener then runs the radius search.
                        R.id.action_search_centers -> {
                            changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
                            (lifecycleActivity as? ProfileDetailActivity)?.requestLastKnownLocation(
                                true
                            )
                            requireView().findViewById<EditText>(R.id.et_search)?.text?.clear()
                            requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isActivated =
                                false
                            mAdapter?.clean()
                        }

                        R.id.action_your_centers -> {
                            changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
                            showConnectedCenters()
                        }
                    }

                    return true
                }

            })

        // Makes group 0 exclusive and checkable, so setting isChecked on one item in applyModeUX
        // unchecks the other.
        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.menu?.setGroupCheckable(0, true, true)

        bottomSheetBehavior?.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            // Keeps the visible map area above the sliding bottom sheet
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val mapFragment =
                    requireView().findViewById<FragmentContainerView>(R.id.fr_map)
                val bottomNavigationMenu =
                    requireView().findViewById<CoordinatorLayout>(R.id.ll_bottom_navigation_container)
                if (mapFragment != null && bottomNavigationMenu != null) {
                    // Bottom padding grows as the sheet rises. Example: map height 1600, map y 0,
                    // sheet y 1000, navigation y 0 and dp 2 give 1600 + 0 - 1000 - 0 - 100 = 500
                    // px.
                    mapFragment.setPadding(
                        0,
                        0,
                        0,
                        (mapFragment.height + mapFragment.y - bottomSheet.y - bottomNavigationMenu.y - 50 * dp).toInt()
                    )
                }
            }

        })

        requireView().findViewById<ImageView>(R.id.bt_copyright)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    lifecycleActivity?.also { activity ->

                        StyledDialog(
                            activity, 0,
                            getString(R.string.app_author),
                            String.format(
                                Localization.gcl(),
                                getString(R.string.copyright),
                                activity.packageManager.getPackageInfo(
                                    activity.packageName,
                                    0
                                ).versionName
                            ),
                            getString(R.string.close)
                        )

                    }
                }
            })

    }

    /**
     * Loading disables input; a Render state hides the loader and forwards only CenterScreenState
     * payloads, and other payloads are ignored.
     */
    private fun updateUI(screenState: ScreenState<*>?) {

        if (screenState is ScreenState.Loading) {

            showLoader()

        } else if (screenState is ScreenState.Render<*>) {

            hideLoader()

            val renderState: CenterScreenState?

            when (val renderState2 = screenState.renderState) {
                is CenterScreenState -> {
                    renderState = renderState2
                }
                else -> {

                    return
                }
            }

            renderScreenState(renderState)
        }
    }

    private fun renderScreenState(screenState: CenterScreenState?) {

        when (screenState) {

            is CenterScreenState.OnSession -> {

                showConnectedCenters()

                // App.lastKnownLocation may not have been refreshed yet; centerMapOnLocation does
                // nothing while the map is still null.
                centerMapOnLocation(App.lastKnownLocation)

            }

            is CenterScreenState.ShowSearchResults -> {

                context?.also {
                    FirebaseAnalytics.getInstance(it).logEvent("search_centers", Bundle())
                }

                // The adapter is emptied on every result, including an empty one, so the previous
                // list never stays visible.
                mAdapter?.clean()

                if (screenState.centerList.isEmpty()) {

                    addSearchResultsMarkers(null)

                    applyModeUX(MODE_NO_SEARCH_RESULTS)

                    // Shown at most once per fragment instance, and only for coordinate searches.
                    // The flag is set only when an activity was present to show the dialog.
                    if (screenState.isLocationSearch && !noCentersDialogShownOnce) {
                        showNoCentersDialog()
                    }

                } else {

                    // Ascending distance from the user. Example: centers 3 km and 12 km away
                    // appear as 3 km first, which makes the first entry the nearest one.
                    searchResultsCenters =
                        screenState.centerList.sortedBy { it.location.distanceTo(App.lastKnownLocation) }

                    val sortedCenters = searchResultsCenters

                    if (sortedCenters != null) {

                        mAdapter?.setData(sortedCenters)

                        addSearchResultsMarkers(sortedCenters)

                        // applyModeUX stores its argument into mode at its end, so the assignment
                        // after it is what moves mode on. The first results render collapsed with
                        // the find-nearest title, and later results expand the sheet.
                        if (mode == MODE_INIT) {
                            applyModeUX(MODE_INIT)
                            mode = MODE_SEARCH_RESULTS
                        } else {
                            applyModeUX(MODE_SEARCH_RESULTS)
                        }

                    }

                    // Only text searches move the camera, to the nearest result. Coordinate
                    // searches already come from the user's fix or from the camera position.
                    if (!screenState.isLocationSearch) {
                        val firstSearchResultLocation = searchResultsCenters?.firstOrNull()?.location
                        if (firstSearchResultLocation != null) {
                            centerMapOnLocation(firstSearchResultLocation)
                        }
                    }

                }

            }

            is CenterScreenState.OnCenterDisconnected -> {

                Utils.Log("Disconnect Center")

                context?.also {
                    val analytics = FirebaseAnalytics.getInstance(it)

                    val bundle = Bundle()
                    bundle.putString("center_name", screenState.center.name)
                    bundle.putInt("center_id", screenState.center.code)

                    val centerType = screenState.center.centerType

                    // && binds tighter than ||, so an empty type or the literal "false" logs
                    // "other". A null type takes the else branch and puts a null string.
                    if (centerType != null && centerType.isEmpty() || centerType == "false") {
                        bundle.putString("center_type", "other")
                    } else {
                        bundle.putString("center_type", centerType)
                    }

                    analytics.logEvent("center_disconnected", bundle)
                }

                changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

                showConnectedCenters()

                // Passes the new connection flag to the cached result and to an open dialog.
                updateCenterDetailsDialog(screenState.center)

            }

            is CenterScreenState.OnCenterConnected -> {

                Utils.Log("Connect Center")

                context?.also {

                    val analytics = FirebaseAnalytics.getInstance(it)

                    val bundle = Bundle()
                    bundle.putString("center_name", screenState.center.name)
                    bundle.putInt("center_id", screenState.center.code)
                    bundle.putBoolean("installation", false)

                    val centerType = screenState.center.centerType

                    if (centerType != null && centerType.isEmpty() || centerType == "false") {
                        bundle.putString("center_type", "other")
                    } else {
                        bundle.putString("center_type", centerType)
                    }

                    // Records under dynamic_link whether this connect came from action value 3.
                    if (centerActionToOpen == 3) {
                        bundle.putBoolean("dynamic_link", true)
                    } else {
                        bundle.putBoolean("dynamic_link", false)
                    }

                    analytics.logEvent("center_connected", bundle)

                }

                changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

                showConnectedCenters()

                updateCenterDetailsDialog(screenState.center)

            }

            is CenterScreenState.OnCenterObtained -> {

                // The centerActionCalls check keeps the automatic connect to the first fetch.
                // Clearing the stored dynamicLinkCenterCode stops the same code from being used
                // again.
                if (centerActionToOpen == 3 && centerActionCalls == 0) {
                    App.sharedPreferencesManager.dynamicLinkCenterCode = 0
                    mViewModel.connectCenter(screenState.center, thisFragmentProfile.code)
                }

                // Each fetched center opens a fresh details dialog, whether the fetch came from a
                // list tap, a marker tap or the action in onCreate.
                showCenterDetailsDialog(screenState.center)

            }

            else -> {}

        }

    }

    /**
     * Every failure hides the loader, so input is re-enabled after an error.
     */
    private fun handleErrors(failure: Failure) {

        hideLoader()

        when (failure) {

            is Failure.NullResult -> Toast.makeText(
                context,
                getString(R.string.username_null),
                Toast.LENGTH_SHORT
            ).show()
            is Failure.NetworkConnection -> isDisconnected()
            is Failure.ServerException -> Toast.makeText(
                context,
                getString(R.string.generic_error),
                Toast.LENGTH_SHORT
            ).show()
            is Failure.ServerErrorCode -> handleErrorCodes(failure)
            else -> {
                Toast.makeText(
                    context,
                    getString(R.string.generic_error),
                    Toast.LENGTH_SHORT
                ).show()
            }

        }

        // Runs configureUI again, which asks for the map again; onMapReady has already reset
        // centerToShow, so the selection is not repeated.
        configureUI()

    }

    /**
     * Only HTTP 401 has its own message; every other code shows the generic error.
     */
    private fun handleErrorCodes(errorCode: Failure.ServerErrorCode) {

        when (errorCode.code) {

            401 -> Toast.makeText(
                context,
                getString(R.string.login_401_error),
                Toast.LENGTH_SHORT
            ).show()

            else -> {
                Toast.makeText(
                    context,
                    getString(R.string.generic_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    private fun showNoCentersDialog() {
        lifecycleActivity?.also { activity ->
            StyledDialog(
                activity, 1,
                getString(R.string.not_available_in_your_zone_title),
                getString(R.string.not_available_in_your_zone_message),
                getString(R.string.got_it)
            )
            noCentersDialogShownOnce = true
        }
    }

    /**
     * Lists App.currentCenterList, the profile's connected centers as held by App, in the same
     * list used for search results, after resetting the search controls.
     */
    private fun showConnectedCenters() {

        requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isActivated = false
        // Uses a non-null call on findViewById here, unlike the other lookups, so the layout must
        // contain et_search.
        requireView().findViewById<EditText>(R.id.et_search).text?.clear()
        mAdapter?.clean()

        if (App.currentCenterList.isNotEmpty()) {

            for (center in App.currentCenterList) {
                Utils.Log("Showing connected center: " + center.name)
                mAdapter?.addData(center)
            }

            applyModeUX(MODE_CONNECTED_CENTERS)

        } else {

            Utils.Log("Showing no connected centers")
            applyModeUX(MODE_NO_CONNECTED_CENTERS)

        }

    }

    /**
     * Every branch sets which of the information panel and the list is visible, the checked tab,
     * the texts and the sheet state. The chosen mode is stored last.
     */
    private fun applyModeUX(mode: Int = MODE_INIT) {

        when (mode) {

            MODE_CONNECTED_CENTERS -> {
                val informationDisplay =
                    requireView().findViewById<LinearLayout>(R.id.ll_information)

                if (informationDisplay != null) {
                    informationDisplay.hide()
                }

                val centerList =
                    requireView().findViewById<RecyclerView>(R.id.rv_centers_list)

                if (centerList != null) {
                    centerList.show()
                }

                menuItemYourCenters?.isChecked = true

                // Expanding the sheet triggers onSlide, which moves the map padding with it.
                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

            }

            MODE_NO_CONNECTED_CENTERS -> {

                val informationDisplay =
                    requireView().findViewById<LinearLayout>(R.id.ll_information)

                if (informationDisplay != null) {
                    informationDisplay.show()
                }

                val centerList =
                    requireView().findViewById<RecyclerView>(R.id.rv_centers_list)

                if (centerList != null) {
                    centerList.hide()
                }

                menuItemYourCenters?.isChecked = true

                val informationHeading =
                    requireView().findViewById<TextView>(R.id.tv_information_heading)
                informationHeading?.text = getString(R.string.heading_not_subscribed_yet)

                val informationText =
                    requireView().findViewById<TextView>(R.id.tv_information_text)
                informationText?.text = getString(R.string.text_not_subscribed_yet1)

                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

            }

            MODE_SEARCH_RESULTS -> {

                val informationDisplay =
                    requireView().findViewById<LinearLayout>(R.id.ll_information)

                if (informationDisplay != null) {
                    informationDisplay.hide()
                }

                val centerList =
                    requireView().findViewById<RecyclerView>(R.id.rv_centers_list)

                if (centerList != null) {
                    centerList.show()
                }

                menuItemSearchResults?.isChecked = true
                // Restores the tab title that MODE_INIT replaced with find_nearest.
                menuItemSearchResults?.title = getString(R.string.search_centers)

                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

            }

            MODE_NO_SEARCH_RESULTS -> {

                val informationDisplay =
                    requireView().findViewById<LinearLayout>(R.id.ll_information)

                if (informationDisplay != null) {
                    informationDisplay.show()
                }

                val centerList =
                    requireView().findViewById<RecyclerView>(R.id.rv_centers_list)

                if (centerList != null) {
                    centerList.hide()
                }

                menuItemSearchResults?.isChecked = true

                val informationHeading =
                    requireView().findViewById<TextView>(R.id.tv_information_heading)
                informationHeading?.text = getString(R.string.heading_no_centers_found)

                val informationText =
                    requireView().findViewById<TextView>(R.id.tv_information_text)
                informationText?.text = getString(R.string.text_no_eye_doctors_found)

                menuItemSearchResults?.title = getString(R.string.search_centers)

                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

            }

            MODE_INIT -> {
                val informationDisplay =
                    requireView().findViewById<LinearLayout>(R.id.ll_information)

                if (informationDisplay != null) {
                    informationDisplay.hide()
                }

                val centerList =
                    requireView().findViewById<RecyclerView>(R.id.rv_centers_list)

                if (centerList != null) {
                    centerList.show()
                }

                menuItemSearchResults?.isChecked = true
                menuItemSearchResults?.title = getString(R.string.find_nearest)

                // Only this mode collapses the sheet, keeping the map visible for the first
                // automatic results.
                changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

            }

        }

        this.mode = mode

    }

    /**
     * Does nothing before configureUI has bound the behavior.
     */
    private fun changeBottomSheetState(state: Int) {
        bottomSheetBehavior?.state = state
    }

    private fun initializeRecyclerAdapter() {

        context?.also {

            // Starts with an empty list and no user location. Taps go to onCenterItemSelected, and
            // the lambda ignores the second callback argument.
            mAdapter = CenterRecyclerAdapter(
                emptyList(),
                null,
                { center, _ -> onCenterItemSelected(center) }
            )

            requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.adapter = mAdapter
            // Skipped without a context; mAdapter then stays null, and every adapter call in this
            // class is null-safe.
            requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.layoutManager =
                LinearLayoutManager(it)

        }

    }

    /**
     * Replaces the highlight marker, jumps the camera to the center and fetches it; the resulting
     * OnCenterObtained state opens the details dialog.
     */
    private fun onCenterItemSelected(center: Center) {

        currentItemMarker?.remove()

        if (googleMap != null) {

            try {

                // Loads the center image as a circular bitmap of MARKER_SIZE_DP * dp px on each
                // side; the marker is added only when the bitmap is ready.
                Glide.with(requireContext())
                    .asBitmap()
                    .load(center.getImageURL())
                    .apply(
                        RequestOptions.circleCropTransform()
                    )
                    .apply(
                        RequestOptions.overrideOf(
                            (MARKER_SIZE_DP * dp).toInt(),
                            (MARKER_SIZE_DP * dp).toInt()
                        )
                    )
                    .into(centerMarkerTarget(googleMap!!, center))

            } catch (e: Exception) {
                Utils.Log("Error displaying map marker for " + center.name + ": " + e.message)
            }

        }

        // moveCamera jumps without animation, unlike centerMapOnLocation, which animates over 2000
        // ms.
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    center.location.latitude,
                    center.location.longitude
                ), MAP_ZOOM_LEVEL
            )
        )

        // Always fetches, even when the map is not ready, so the dialog still opens.
        mViewModel.getCenter(center.code)

    }

    /**
     * A fresh target per request. Its callback stores the new marker in currentItemMarker,
     * overwriting any earlier value.
     */
    private fun centerMarkerTarget(map: GoogleMap, center: Center) =
        object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                currentItemMarker = map.addMarker(
                    MarkerOptions()
                        .position(LatLng(center.location.latitude, center.location.longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(resource))
                )
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        }

    /**
     * Null location or a map that is not ready is ignored silently. The same zoom, MAP_ZOOM_LEVEL
     * 12.5, is used everywhere.
     */
    private fun centerMapOnLocation(location: Location?) {

        if (googleMap != null && location != null) {
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        location.latitude,
                        location.longitude
                    ), MAP_ZOOM_LEVEL
                ), 2000, null
            )
        }

    }

    /**
     * Keeps at most one user marker by removing the old one before adding the new one.
     */
    private fun updateUserLocationMarker(location: Location?) {

        mainMarker?.remove()

        if (googleMap != null && location != null) {

            mainMarker = googleMap?.addMarker(
                MarkerOptions().position(
                    LatLng(
                        location.latitude,
                        location.longitude
                    )
                )
            )

        }

    }

    /**
     * Passing null, or calling before the map is ready, only clears the old markers.
     */
    private fun addSearchResultsMarkers(results: List<Center>?) {

        currentItemMarker?.remove()

        if (searchResultsMarkers != null) {

            for (marker in searchResultsMarkers!!) {
                marker.remove()
            }

            // Reset to null; the first image to finish loading recreates the list in
            // searchResultMarkerTarget.
            searchResultsMarkers = null

        }

        if (results != null && googleMap != null) {

            for ((i, center) in results.withIndex()) {

                // The loop breaks only once the index exceeds MAX_MARKERS, so indices 0 through 25
                // get markers; with 40 results, 26 are requested.
                if (i > MAX_MARKERS) {
                    break
                }

                try {

                    Glide.with(requireContext())
                        .asBitmap()
                        .load(center.getImageURL())
                        .apply(
                            RequestOptions.circleCropTransform()
                        )
                        .apply(
                            RequestOptions.overrideOf(
                                (MARKER_SIZE_DP * dp).toInt(),
                                (MARKER_SIZE_DP * dp).toInt()
                            )
                        )
                        .into(
                            searchResultMarkerTarget(
                                googleMap!!,
                                center
                            )
                        )


                } catch (e: Exception) {
                    Utils.Log("Error displaying map marker for " + center.name + ": " + e.message)
                }

            }

            // Records the camera target at the moment the markers are requested, which is the
            // reference point for the idle listener's distance check.
            lastMarkersLocation.latitude =
                googleMap?.cameraPosition?.target?.latitude!!
            lastMarkersLocation.longitude =
                googleMap?.cameraPosition?.target?.longitude!!

        }

    }

    private fun searchResultMarkerTarget(map: GoogleMap, center: Center) =
        object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val marker = map.addMarker(
                    MarkerOptions()
                        .position(LatLng(center.location.latitude, center.location.longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(resource))
                )
                // The tag links the marker to its center so the click listener can select it.
                marker?.tag = center
                if (searchResultsMarkers == null) {
                    searchResultsMarkers = ArrayList()
                }
                marker?.let { searchResultsMarkers?.add(it) }
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        }

    /**
     * Puts the user marker and camera at App.lastKnownLocation before any search has run, then
     * attaches the click and idle listeners.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        val lastKnownLocation = App.lastKnownLocation

        mainMarker?.remove()
        mainMarker = googleMap.addMarker(
            MarkerOptions().position(
                LatLng(
                    lastKnownLocation.latitude,
                    lastKnownLocation.longitude
                )
            )
        )

        googleMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    lastKnownLocation.latitude,
                    lastKnownLocation.longitude
                ), MAP_ZOOM_LEVEL
            )
        )

        googleMap.setOnMarkerClickListener(onMarkerClickListener())

        // Must be stored before onCenterItemSelected below, which adds the highlight marker only
        // when googleMap is non-null.
        this.googleMap = googleMap

        // Seeds the reference point so the first camera idle does not count as a move.
        lastMarkersLocation.latitude = googleMap.cameraPosition.target.latitude
        lastMarkersLocation.longitude = googleMap.cameraPosition.target.longitude

        googleMap.setOnCameraIdleListener(onCameraIdleListener(googleMap))

        // Center.empty() is the sentinel for "nothing to show". Resetting it stops later
        // onMapReady calls from selecting the center again.
        if (!centerToShow.isEmpty()) {
            onCenterItemSelected(centerToShow)
            centerToShow = Center.empty()
        }

    }

    /**
     * Returning false for untagged markers, such as the user and highlight markers, leaves the
     * map's default click handling in place.
     */
    private fun onMarkerClickListener() = GoogleMap.OnMarkerClickListener { marker ->
        val center = marker.tag as? Center
        if (center != null) {
            onCenterItemSelected(center)
            true
        } else {
            false
        }
    }

    // Searches again once the camera has moved farther than the displayed radius from the last results
    private fun onCameraIdleListener(map: GoogleMap) = GoogleMap.OnCameraIdleListener {
        val target = map.cameraPosition.target
        // The copy keeps the provider of lastMarkersLocation; only the coordinates are replaced
        // with the camera target.
        val cameraLocation = Location(lastMarkersLocation)
        cameraLocation.latitude = target.latitude
        cameraLocation.longitude = target.longitude
        // distanceTo works in metres, so the threshold is 50 * 1000 = 50000 m. A 60 km pan
        // searches again and a 40 km pan does not. An empty result leaves the reference point
        // where it was.
        if (cameraLocation.distanceTo(lastMarkersLocation) > MAX_DISPLAYED_DISTANCE_KM * 1000) {
            mViewModel.search(
                null,
                target.latitude.toString(),
                target.longitude.toString(),
                MAX_DISPLAYED_DISTANCE_KM,
                thisFragmentProfile
            )
        }
    }

    /**
     * The intent is built only when an activity is attached.
     */
    fun isDisconnected() {
        var intent: Intent? = null

        lifecycleActivity?.also {
            intent = ActivityHome.newInstance(it.applicationContext)
        }

        startActivity(intent)
    }

    /**
     * Re-enables the same three controls that showLoader disables.
     */
    fun isConnected() {
        isNetworkConnected = true
        requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isEnabled = true
        requireView().findViewById<EditText>(R.id.et_search)?.isEnabled = true
        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.isEnabled = true
    }

    /**
     * Blocks the search button, field and navigation while a request runs, and shows the host
     * activity's loader when that host is a ProfileDetailActivity.
     */
    private fun showLoader() {
        requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isEnabled = false
        requireView().findViewById<EditText>(R.id.et_search)?.isEnabled = false
        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.isEnabled = false
        (lifecycleActivity as? ProfileDetailActivity)?.showLoader()
    }

    private fun hideLoader() {
        requireView().findViewById<Button>(R.id.ib_locate_or_clear_search)?.isEnabled = true
        requireView().findViewById<EditText>(R.id.et_search)?.isEnabled = true
        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.isEnabled = true
        (lifecycleActivity as? ProfileDetailActivity)?.hideLoader()
    }

    override fun onResume() {
        (lifecycleActivity as? ProfileDetailActivity)?.updateToolbar(ARG_TAG)
        super.onResume()
    }

    private fun showCenterDetailsDialog(center: Center) {

        // A second call after an action dialog clears both values, so only one dialog gets the
        // pending action.
        if (centerActionCalls > 0) {
            centerActionCalls = 0
            centerActionToOpen = 0
        }

        if (centerActionToOpen != 0) {
            centerActionCalls++
            centerDetailsDialog = CenterDetailsDialog()
            val args = Bundle()
            args.putParcelable("argCenter", center)
            args.putParcelable("argLocation", App.lastKnownLocation)
            args.putInt("argAction", centerActionToOpen)
            centerDetailsDialog?.arguments = args
        } else {
            centerDetailsDialog = CenterDetailsDialog.newInstance(center)
        }

        lifecycleActivity?.also { activity ->

            if (!activity.isFinishing && !activity.isDestroyed) {
                centerDetailsDialog?.show(childFragmentManager, "centerDetailsDialog")
            }

        }

    }

    private fun updateCenterDetailsDialog(center: Center) {

        // Updates the cached search result in place, so a result that is rendered again shows the
        // new connection state.
        val updatedResultsCenter = searchResultsCenters?.find { it.code == center.code }
        updatedResultsCenter?.isConnectedWithUser = center.isConnectedWithUser

        centerDetailsDialog?.dialog?.also { dialog ->

            if (dialog.isShowing && !centerDetailsDialog!!.isRemoving) {
                centerDetailsDialog?.onCenterConnectedOrDisconnected(center)
            }

        }

    }

    fun onCenterDisconnectRequest(center: Center) {

        if (isNetworkConnected) {

            // Acts on the entry in App.currentCenterList that has the same code, not on the passed
            // object. With no match, nothing is sent.
            val updatedCenter =
                App.currentCenterList.find { it.code == center.code }
            updatedCenter?.also {
                it.isConnectedWithUser = false
                mViewModel.disconnectCenter(it, thisFragmentProfile.code)
            }

        }

    }

    fun onCenterConnectRequest(center: Center) {

        if (isNetworkConnected) {
            // Sets the flag before the request. Terms, when present, are accepted before the
            // connect call is sent.
            center.isConnectedWithUser = true
            center.terms?.also {
                mViewModel.acceptTerms(it)
            }
            mViewModel.connectCenter(center, thisFragmentProfile.code)
        }

    }

    fun onSendEmail(center: Center) {

        var uri: Uri?

        val hasStaff = center.staff.isNotEmpty()

        // Prefers the first staff member's address over the center's own address. Only the
        // center-address branch logs send_center_email.
        if (hasStaff) {

            // mailto URI for ACTION_SENDTO; the ActivityNotFoundException branch covers devices
            // with no mail app.
            uri = Uri.fromParts("mailto", center.staff[0].email, null)

            val email_intent = Intent(Intent.ACTION_SENDTO, uri)

            try {
                startActivity(email_intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
                return
            }

        } else if (center.email.isNotEmpty()) {

            uri = Uri.fromParts("mailto", center.email, null)

            val email_intent = Intent(Intent.ACTION_SENDTO, uri)

            try {
                startActivity(email_intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
                return
            }

            val bundle = Bundle()
            bundle.putString("center_name", center.name)
            bundle.putInt("center_id", center.code)
            firebaseAnalytics.logEvent(
                "send_center_email",
                bundle
            )

        } else {
            Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
        }

    }

    fun onMakeAnAppointment(center: Center) {

        if (center.urlCalendar.isNotEmpty()) {

            val uri: Uri = Uri.parse(center.urlCalendar)
            val intent = Intent(Intent.ACTION_VIEW, uri)

            try {
                // The exception is caught without returning, so appointment_center is logged even
                // when no app opened the link.
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
            }

            val bundle = Bundle()
            bundle.putString("center_name", center.name)
            bundle.putInt("center_id", center.code)
            firebaseAnalytics.logEvent(
                "appointment_center",
                bundle
            )

        } else {
            Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
        }

    }

    fun onCallCenter(center: Center) {

        if (center.phone.isNotEmpty()) {

            val intent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL opens the dialer with the number filled in and does not need a call
            // permission.
            intent.data = Uri.parse("tel:" + center.phone)
            startActivity(intent)

            val bundle = Bundle()
            bundle.putString("center_name", center.name)
            bundle.putInt("center_id", center.code)
            firebaseAnalytics.logEvent("call_center", bundle)

        } else {
            Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
        }

    }

    fun onOpenChatBot(center: Center) {

        // The chat dialog gets origin 0 with the center and profile codes;
        // WebViewDialog.newInstance receives 0 as its first argument.
        val args = Bundle()
        args.putInt("chat_origin", 0)
        args.putInt("center_code", center.code)
        args.putInt("profile_code", thisFragmentProfile.code)

        webViewDialog = WebViewDialog.newInstance(0, args)

        webViewDialog?.show(childFragmentManager, "webViewDialog")

        val bundle = Bundle()
        bundle.putString("center_name", center.name)
        bundle.putInt("center_id", center.code)
        firebaseAnalytics.logEvent("chat_center", bundle)

    }

    fun onShowRoute(center: Center) {
        val uri: Uri =
            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + center.location.latitude + "," + center.location.longitude)
        val intent = Intent(Intent.ACTION_VIEW, uri)

        startActivity(intent)

        val bundle = Bundle()
        bundle.putString("center_name", center.name)
        bundle.putInt("center_id", center.code)
        firebaseAnalytics.logEvent("route_center", bundle)
    }

    /**
     * Returns false after collapsing an open sheet, and true when there is no behavior or the
     * sheet is already collapsed.
     */
    fun onBackPressed(): Boolean {

        if (bottomSheetBehavior != null && bottomSheetBehavior?.state != BottomSheetBehavior.STATE_COLLAPSED) {
            changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
        } else {
            return true
        }

        return false

    }

    companion object {

        const val ARG_TAG = "centerDirectoryFragment"
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        const val REQUEST_LOCATION_PERMISSION = 2
        const val ARG_PROFILE = "argProfile"
        const val ARG_CENTER_TO_SHOW = "argInitMode"
        const val ARG_CENTER_ACTION = "centerActionToShow"
        /**
         * Marker image side in dp; it is multiplied by dp to get pixels.
         */
        const val MARKER_SIZE_DP = 50
        /**
         * The marker loop checks the index with >, so up to 26 markers are requested.
         */
        const val MAX_MARKERS = 25
        const val MAP_ZOOM_LEVEL = 12.5f
        /**
         * Radius passed to coordinate searches, and in metres (times 1000) the pan distance that
         * triggers a new search.
         */
        const val MAX_DISPLAYED_DISTANCE_KM = 50

        /**
         * Mode values handled by applyModeUX and stored in mode.
         */
        const val MODE_INIT = 0
        const val MODE_CONNECTED_CENTERS = 1
        const val MODE_NO_CONNECTED_CENTERS = 2
        const val MODE_SEARCH_RESULTS = 3
        const val MODE_NO_SEARCH_RESULTS = 4

        /**
         * A null center is stored as Center.empty() so that onMapReady's isEmpty check handles it.
         * Without an action key, onCreate reads action 0.
         */
        @JvmOverloads
        fun newInstance(
            profile: Profile = Profile.empty(),
            centerToShow: Center? = Center.empty()
        ): CenterDirectoryFragment {
            val fragment = CenterDirectoryFragment()
            val args = Bundle()
            args.putParcelable(ARG_PROFILE, profile)
            args.putParcelable(ARG_CENTER_TO_SHOW, centerToShow ?: Center.empty())
            fragment.arguments = args
            return fragment
        }

        /**
         * Same as newInstance, plus the action value that onCreate reads into centerActionToOpen.
         */
        @JvmOverloads
        fun newInstanceWithAction(
            profile: Profile = Profile.empty(),
            centerToShow: Center? = Center.empty(),
            action: Int
        ): CenterDirectoryFragment {
            val fragment = CenterDirectoryFragment()
            val args = Bundle()
            args.putParcelable(ARG_PROFILE, profile)
            args.putParcelable(ARG_CENTER_TO_SHOW, centerToShow ?: Center.empty())
            args.putInt(ARG_CENTER_ACTION, action)
            fragment.arguments = args
            return fragment
        }
    }
}
