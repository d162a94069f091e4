/*
 * Runs a screen that shows centers on a Google map, with a search field and a bottom sheet that
 * holds a list of centers. The launch action read from the arguments picks the first step in
 * onViewCreated, but later decisions read the hosting ActivityCenters' own action through
 * getAction. Results come from the view model's state LiveData into updateUI and
 * renderScreenState. Location fixes arrive through lastKnownLocationListener, which onCreate
 * registers with the activity. The mode field records what the sheet shows and decides whether a
 * camera move or a location fix starts a new search. Marker and camera calls do nothing until
 * onMapReady stores googleMap.
 */
package org.drasalix.myopia.kotlin.presentation.centers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Observer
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

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.utils.Notifications
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.bounceOnce
import org.drasalix.myopia.kotlin.core.extensions.createBitmapWithBorder
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.log
import org.drasalix.myopia.kotlin.core.extensions.merge
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.adapters.CenterRecyclerAdapter
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome

/**
 * Implements OnMapReadyCallback so that configureUI can pass the fragment itself to getMapAsync,
 * and onMapReady then receives the map.
 */
class CenterDirectoryFragment : Fragment(), OnMapReadyCallback {
    // ViewModel
    private val mViewModel by viewModel<CenterDirectoryFragmentViewModel>()

    // profile
    private lateinit var mProfile: Profile

    // center
    private lateinit var mCenter: Center

    // action
    private var mAction: Int? = null

    // maps
    private var googleMap: GoogleMap? = null
    /**
     * Marker at the user's position; updateUserLocationMarker removes the old one before adding a
     * new one.
     */
    private var mainMarker: Marker? = null
    /**
     * Marker for the list item the user picked, drawn with a primary-colour border. Both
     * onCenterItemSelected and addSearchResultsMarkers remove it.
     */
    private var currentItemMarker: Marker? = null
    /**
     * Last search results, sorted by distance. The marker click handler and the details-dialog
     * update after a disconnect read them.
     */
    private var searchResultsCenters: List<Center>? = null
    /**
     * Gray-bordered result markers. addSearchResultsMarkers removes them all and starts a fresh
     * list before it adds new ones.
     */
    private var searchResultsMarkers: ArrayList<Marker>? = null
    /**
     * True until onMapReady has padded the map container once with the list's height.
     */
    private var updateMapAfterFirstRun = true

    // Adapter
    private var mAdapter: CenterRecyclerAdapter? = null

    // bottomSheet
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * -1 means no state is waiting; onMapReady applies any other value to the sheet.
     */
    private var pendingBottomSheetState = -1
    /**
     * Gates onCenterConnectRequest and onCenterDisconnectRequest; isConnected sets it back to
     * true.
     */
    private var isNetworkConnected = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the profile from the arguments, then the app's current profile, then an empty
        // profile, so mProfile is never left uninitialised.
        mProfile = arguments?.getParcelable(ARG_PROFILE) ?: App.currentProfile ?: Profile.empty()
        mCenter = arguments?.getParcelable(ARG_CENTER) ?: Center.empty()
        // Bundle.getInt returns 0 for a missing key, so the fallback of 1 only applies when there
        // is no arguments bundle. newInstance always writes this key.
        mAction = arguments?.getInt(ARG_ACTION) ?: 1
        searchResultsMarkers = ArrayList()

        // Pixels per dp. At a density of 3.0 this gives 3f, so a 50 dp marker becomes 150 px. It
        // is stored in the companion, so every instance shares the last value set.
        dp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.toFloat(),
                resources.displayMetrics
        )

        // Used as an offset by onSlide when it pads the map container.
        bottomSheetHeight = resources.getDimension(R.dimen.design_bottom_navigation_height)

        (activity as? ActivityCenters)?.setLastKnownLocationDelegate(lastKnownLocationListener)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View =
            inflater.inflate(
                    R.layout.fragment_centers_directory,
                    container,
                    false
            )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Logs a screen event with an empty parameter bundle each time the view is created.
        App.firebaseAnalytics?.logEvent("fragment_profile_centers", Bundle())

        // The order matters. initListeners adds the sheet callback through bottomSheetBehavior,
        // which configureUI sets first. The branches below need mAdapter, which
        // initializeRecyclerAdapter has already built.
        initStates()
        initializeRecyclerAdapter()
        configureUI()
        initListeners()

        // react to the action the fragment was opened with
        when (mAction) {
            // The default map shows only the map and asks for a fresh location. Its results
            // arrive through lastKnownLocationListener.
            ActivityCenters.ACTION_DEFAULT_MAP -> {
                // Because the mode is map-only, the location listener will search within 100 km
                // once the fix arrives.
                mode = MODE_MAP_ONLY
                (activity as? ActivityCenters)?.requestLastKnownLocation(true)
            }
            // Shows the nearest centers to the user's location.
            ActivityCenters.ACTION_DEFAULT_SHOW_NEAREST -> {
                // Clears the list and shows the loader; the search itself starts when the location
                // listener receives the fix.
                requestLocationAndSearchNearestCenters()
            }
            // Lists the centers already connected to the profile.
            ActivityCenters.ACTION_DEFAULT_YOUR_CENTERS -> {
                // Fills the list from App.currentCenterList without a network request.
                showConnectedCenters()
            }
            // A dynamic link fetches the center first. The connection happens in
            // OnGetCenterSuccess, which opens the details of a center that a push names.
            ActivityCenters.ACTION_CONNECT_CENTER_DYNAMIC_LINK, Notifications.ACTION_OPEN_CENTER_DETAILS -> {
                // The fetched center comes back as OnGetCenterSuccess, where getAction picks
                // between connecting and showing details.
                mViewModel.getCenter(mCenter)
            }
            // Connecting and opening a center show its details dialog straight away.
            ActivityCenters.ACTION_CONNECT_WITH_CENTER, ActivityCenters.ACTION_OPEN_CENTER_DETAILS -> {
                (activity as? ActivityCenters)?.showCenterDetailsDialog(mCenter)
            }
            // For this action the fragment opens the details dialog and then starts an email to
            // the given center.
            52 -> {
                (activity as? ActivityCenters)?.showCenterDetailsDialog(mCenter)
                // Uses the first staff email if the center has staff, or the center's own email
                // otherwise.
                onSendEmail(mCenter)
            }
            // The appointment actions open the appointment dialog, passing on the activity's
            // current action.
            ActivityCenters.ACTION_MAKE_APPOINTMENT,
            ActivityCenters.ACTION_MAKE_APPOINTMENT_MYOPIA,
            ActivityCenters.ACTION_MAKE_APPOINTMENT_VA,
            ActivityCenters.ACTION_MAKE_APPOINTMENT_RG -> {
                (activity as? ActivityCenters)?.showCenterAppointmentDialog(
                        mCenter,
                        action = getAction()
                )
            }
        }
    }

    /**
     * Observes with viewLifecycleOwner, so the callbacks stop when the view is destroyed. Calling
     * this twice adds a second pair of observers.
     */
    private fun initStates() {
        // Every state emission goes through updateUI, which switches on Loading and Render.
        mViewModel.state.observe(viewLifecycleOwner, Observer { updateUI(it) })
        // Any failure ends in handleErrorCodes, whatever its content.
        mViewModel.failure.observe(viewLifecycleOwner, Observer { handleErrorCodes(it) })
    }

    /**
     * Finds the map by the child fragment ID, asks for it asynchronously, binds the sheet
     * behaviour and fills the activity's toolbar.
     */
    private fun configureUI() {
        val fragmentMap =
                childFragmentManager.findFragmentById(R.id.fr_map) as? SupportMapFragment

        // Does nothing if the child fragment is missing or is not a SupportMapFragment, and then
        // googleMap stays null.
        fragmentMap?.getMapAsync(this)

        // BottomSheetBehavior.from throws if the view's layout params do not carry that behaviour,
        // so this layout must keep it.
        bottomSheetBehavior = BottomSheetBehavior.from(
                requireView().findViewById(R.id.ll_bottom_sheet)
        )

        // The avatar and title views are looked up in the activity's layout, not the fragment's;
        // the safe calls skip them if they are absent.
        activity?.apply {
            findViewById<UserAvatar>(R.id.ua_toolbar_avatar)
                    ?.setImageFromString(this, mProfile.image)
            findViewById<TextView>(R.id.tv_toolbar_title)
                    ?.text = mProfile.getNameOrAlias(getString(R.string.profile))
        }
    }

    /**
     * Wires the search field, the locate/clear button, the sheet arrow and the sheet's slide and
     * state callbacks.
     */
    private fun initListeners() {
        requireView().findViewById<EditText>(R.id.et_search)?.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {

                    }

                    override fun beforeTextChanged(
                            p0: CharSequence?,
                            p1: Int,
                            p2: Int,
                            p3: Int
                    ) {

                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        // Only typing while the field has focus searches. Text changed without
                        // focus, such as a clear() call, hides the keyboard instead.
                        if (requireView().findViewById<EditText>(R.id.et_search)?.hasFocus() == true) {
                            // The search starts only for text that ValidateInput.location accepts,
                            // and each accepted keystroke sends a new query.
                            if (ValidateInput.location(
                                            requireView().findViewById<EditText>(R.id.et_search)?.text.toString()
                                    )
                            ) {
                                // Set before the results arrive, so renderScreenState keeps the
                                // results mode when it applies the UX.
                                mode = MODE_SEARCH_RESULTS
                                mViewModel.search(
                                        query = requireView().findViewById<EditText>(R.id.et_search)?.text.toString(),
                                        profile = mProfile
                                )
                            }
                        } else {
                            // The cast fails if context is null, so this branch assumes the
                            // fragment is attached.
                            val imm = context?.getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            ) as InputMethodManager

                            imm.hideSoftInputFromWindow(view?.windowToken, 0)
                        }

                        // Set on every change, so the next tap on the button clears the search
                        // rather than locating.
                        requireView().findViewById<ImageButton>(R.id.ib_locate_or_clear_search)?.isActivated =
                                true
                    }
                })

        // The activated flag works as a toggle. Activated means "clear and return to connected
        // centers"; inactive means "locate and search nearby".
        requireView().findViewById<ImageButton>(R.id.ib_locate_or_clear_search)
                ?.setOnClickListener {
                    changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

                    // Clearing the text fires onTextChanged, which takes the no-focus path when
                    // the field is not focused.
                    requireView().findViewById<EditText>(R.id.et_search)?.text?.clear()
                    mAdapter?.clean()

                    if (it.isActivated) {
                        it.isActivated = false
                        // Animates toward the stored location and then rebuilds the connected
                        // list, which also turns the button off.
                        centerMapOnLocation(App.lastKnownLocation)
                        showConnectedCenters()
                    } else {
                        requestLocationAndSearchNearestCenters()
                    }
                }

        // Toggles only between collapsed and expanded; dragging or settling states are ignored.
        requireView().findViewById<ImageView>(R.id.iv_coordinator_arrow).setOnClickListener {
            when (bottomSheetBehavior?.state) {
                BottomSheetBehavior.STATE_COLLAPSED -> changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
                BottomSheetBehavior.STATE_EXPANDED -> changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        }

        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Half-expanded counts as open, so the arrow flips the same way for both
                    // states.
                    BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_HALF_EXPANDED -> {

                        // The activated state lets the drawable show the arrow pointing the other
                        // way, and bounceOnce animates it.
                        requireView().findViewById<ImageView>(R.id.iv_coordinator_arrow)?.isActivated =
                                true

                        requireView().findViewById<ImageView>(R.id.iv_coordinator_arrow)?.bounceOnce(
                                resources.displayMetrics
                        )
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        requireView().findViewById<ImageView>(R.id.iv_coordinator_arrow)?.isActivated =
                                false

                        requireView().findViewById<ImageView>(R.id.iv_coordinator_arrow)?.bounceOnce(
                                resources.displayMetrics
                        )
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Logs on every slide frame.
                App.log("onSlide()")

                requireView().findViewById<FragmentContainerView>(R.id.fr_map)?.apply {
                    requireView().findViewById<CoordinatorLayout>(R.id.ll_bottom_navigation_container)
                            ?.let {
                                // Pads the bottom of the map container by the part covered by the
                                // sheet. For example, with height 1000, y 0, sheet y 700,
                                // container y 0 and a 56 px bottomSheetHeight, the padding is 244
                                // px.
                                setPadding(
                                        0,
                                        0,
                                        0,
                                        (height + y - bottomSheet.y - it.y - bottomSheetHeight).toInt()
                                )
                            }
                }
            }
        })
    }

    /**
     * Public so the hosting activity can start a nearby search; the request forces a fresh fix
     * through requestLastKnownLocation(true).
     */
    fun requestLocationAndSearchNearestCenters() {
        (activity as? ActivityCenters)?.requestLastKnownLocation(true)

        changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
        // The mode is set before the fix arrives, so lastKnownLocationListener takes its search
        // branch.
        mode = MODE_SEARCH_RESULTS

        requireView().findViewById<EditText>(R.id.et_search)?.text?.clear()

        // Activated, so a later tap clears this search rather than starting another.
        requireView().findViewById<ImageButton>(R.id.ib_locate_or_clear_search)?.isActivated = true

        mAdapter?.clean()

        // Disables the search controls until a result or failure calls hideLoader.
        showLoader()
    }

    /**
     * Loading only shows the loader. Render hides it before the content is drawn, so a render that
     * fails part way still leaves the controls enabled.
     */
    private fun updateUI(screenState: ScreenState<CenterScreenState>) {
        when (screenState) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> {
                hideLoader()
                renderScreenState(screenState.renderState)
            }
        }
    }

    private fun renderScreenState(screenState: CenterScreenState) {
        when (screenState) {
            is CenterScreenState.OnSession -> {
                centerMapOnLocation(App.lastKnownLocation)
                showConnectedCenters()
            }

            is CenterScreenState.ShowSearchResults -> {
                Utils.Log("ShowSearchResults")
                App.firebaseAnalytics?.logEvent("search_centers", Bundle())
                // Old rows are removed before results render, so lists from two searches never
                // mix.
                mAdapter?.clean()

                // An empty result still clears the old markers, because addSearchResultsMarkers
                // removes them before it checks for null.
                if (screenState.centerList.isEmpty()) {
                    addSearchResultsMarkers(null)
                    applyModeUX(mode = MODE_NO_SEARCH_RESULTS)
                } else {

                    // Sorted nearest first from the stored location. With centers 5 km, 1 km and
                    // 12 km away, the order becomes 1, 5, 12.
                    searchResultsCenters =
                            screenState.centerList
                                    .sortedBy {
                                        App.lastKnownLocation
                                                .distanceTo(it.location)
                                    }

                    // When the activity's action is 2, the nearest non-empty center's dialog opens
                    // in place of the list and markers, and the mode stays unchanged.
                    if (getAction() == 2) {
                        // first() is safe because the empty case returned above.
                        val firstCenter = searchResultsCenters?.first()
                        if (firstCenter != null && !firstCenter.isEmpty()) {
                            (activity as? ActivityCenters)?.showCenterDetailsDialog(
                                    firstCenter
                            )
                        }
                    } else {
                        searchResultsCenters?.let { list ->
                            Utils.Log("Found ${list.size} centers")
                            mAdapter?.setData(list)
                            // Markers appear only after each image loads, so they can show up
                            // after the list.
                            addSearchResultsMarkers(list)
                            // Passes the current mode, with the no-results mode replaced by the
                            // results mode. A text search has already set
                            // MODE_SEARCH_RESULTS before the results arrive.
                            applyModeUX(if (mode == MODE_NO_SEARCH_RESULTS) MODE_SEARCH_RESULTS else mode)

                        }

                        // A text search moves the camera to the nearest result. A location search
                        // leaves the camera where the search was made, so the camera-idle check
                        // does not fire again at once.
                        if (!screenState.isLocationSearch) {
                            searchResultsCenters?.let { list ->
                                list.firstOrNull()
                                        ?.let { firstCenter ->
                                            centerMapOnLocation(firstCenter.location)
                                        }
                            }
                        }
                    }
                }
            }

            is CenterScreenState.OnCenterDisconnected -> {
                Utils.Log("Disconnect Center")
                App.firebaseAnalytics?.logEvent("center_disconnected", Bundle().apply {
                    putString("center_name", screenState.center.name)
                    putInt("center_id", screenState.center.code)
                    putString("center_type", screenState.center.getStringType())
                })

                // Collapses the sheet first; showConnectedCenters then sets the final sheet state
                // through applyModeUX.
                changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

                // Rebuilds the list from App.currentCenterList, which onCenterDisconnectRequest
                // has updated for this center.
                showConnectedCenters()

                (activity as? ActivityCenters)?.updateCenterDetailsDialog(
                        screenState.center,
                        searchResultsCenters
                )
            }

            is CenterScreenState.OnCenterConnected -> {
                Utils.Log("Connect Center")
                App.firebaseAnalytics?.logEvent("center_connected", Bundle().apply {
                    putString("center_name", screenState.center.name)
                    putInt("center_id", screenState.center.code)
                    putBoolean(
                            "installation",
                            false
                    )
                    putString(
                            "center_type",
                            screenState.center.getStringType()
                    )
                    // The flag is true only while the activity's action is 3.
                    putBoolean("dynamic_link", getAction() == 3)
                })

                // The activity then reacts to the change, and when getType() returns 1 it also
                // moves on to appointment selection.
                changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

                (activity as? ActivityCenters)?.onCenterConnectedOrDisconnected(screenState.center)
                if (screenState.center.getType() == 1) {
                    (activity as? ActivityCenters)?.onNewAppointmentSelected(screenState.center)
                }
            }

            is CenterScreenState.OnGetCenterSuccess -> {
                // Hidden here as well as in updateUI, so the controls are enabled before a
                // possible connect request starts a new load.
                hideLoader()
                when (getAction()) {
                    ActivityCenters.ACTION_CONNECT_WITH_CENTER -> {
                        // Resets the stored dynamic-link code to 0 before the connect request; the
                        // result returns as OnCenterConnected.
                        App.sharedPreferencesManager.dynamicLinkCenterCode = 0
                        mViewModel.connectCenter(screenState.center, mProfile.code)
                    }

                    // The marker click handler sets the activity's action to
                    // ACTION_OPEN_CENTER_DETAILS before it fetches, so marker taps end up here.
                    ActivityCenters.ACTION_OPEN_CENTER_DETAILS, Notifications.ACTION_OPEN_CENTER_DETAILS -> {
                        (activity as? ActivityCenters)
                                ?.showCenterDetailsDialog(screenState.center)
                    }

                    ActivityCenters.ACTION_CONNECT_CENTER_DYNAMIC_LINK -> {
                        // Builds observers, adapter, UI and listeners, when they are not set up
                        // yet, before connecting to the fetched center.
                        if (mAdapter == null) {
                            initStates()

                            initializeRecyclerAdapter()

                            configureUI()
                            initListeners()
                        }

                        App.sharedPreferencesManager.dynamicLinkCenterCode = 0
                        mViewModel.connectCenter(screenState.center, mProfile.code)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The failure is not inspected. Every failure shows the generic error, and its action triggers
     * the activity's back handling.
     */
    private fun handleErrorCodes(failure: Failure?) {
        hideLoader()

        (activity as? ActivityCenters)?.apply {
            showStatus(getString(R.string.generic_error)) { onBackPressed() }
        }
    }

    /**
     * Starts as map-only. applyModeUX writes it, and a few callers also set it directly without
     * redrawing.
     */
    private var mode = MODE_MAP_ONLY

    /**
     * The parameter shadows the field. The branch uses the requested mode, and the field is
     * written only at the end.
     */
    private fun applyModeUX(mode: Int = MODE_MAP_ONLY) {
        Utils.Log("applyModeUX() $mode")
        when (mode) {
            MODE_MAP_ONLY -> {
                (activity as? ActivityCenters)?.highlightBottomMenuItem(
                        0,
                        getString(R.string.find_nearest)
                )

                // Map-only is the only mode that collapses the sheet; each other mode expands it.
                changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

                requireView().findViewById<LinearLayout>(R.id.ll_information)?.run { hide() }
                requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.run { show() }
            }
            MODE_CONNECTED_CENTERS -> {
                (activity as? ActivityCenters)?.highlightBottomMenuItem(
                        1
                )

                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

                requireView().findViewById<LinearLayout>(R.id.ll_information)?.run { hide() }
                requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.run { show() }
            }

            MODE_NO_CONNECTED_CENTERS -> {
                (activity as? ActivityCenters)?.highlightBottomMenuItem(
                        1
                )

                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

                // The two no-result modes swap the list for an information panel with heading and
                // text.
                requireView().findViewById<LinearLayout>(R.id.ll_information)?.run { show() }

                requireView().findViewById<TextView>(R.id.tv_information_heading)?.text =
                        getString(R.string.no_centers_connected_heading)

                requireView().findViewById<TextView>(R.id.tv_information_text)?.text =
                        getString(R.string.no_centers_connected_explanation)

                requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.run { hide() }
            }

            MODE_SEARCH_RESULTS -> {
                (activity as? ActivityCenters)?.highlightBottomMenuItem(
                        0,
                        getString(R.string.search_centers)
                )

                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

                requireView().findViewById<LinearLayout>(R.id.ll_information)?.run { hide() }
                requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.run { show() }
            }

            MODE_NO_SEARCH_RESULTS -> {
                (activity as? ActivityCenters)?.highlightBottomMenuItem(
                        0,
                        getString(R.string.search_centers)
                )

                changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)

                requireView().findViewById<LinearLayout>(R.id.ll_information)?.run { show() }

                requireView().findViewById<TextView>(R.id.tv_information_heading)?.text =
                        getString(R.string.no_centers_found_heading)

                requireView().findViewById<TextView>(R.id.tv_information_text)?.text =
                        getString(R.string.no_centers_found_explanation)

                requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.run { hide() }
            }
        }

        // Any value is stored, even one that matched no branch above.
        this.mode = mode
    }

    /**
     * Public so the activity can switch to the connected list. It resets the search and button
     * state, lists App.currentCenterList and draws its markers.
     */
    fun showConnectedCenters() {
        Utils.Log("showConnectedCenters()")

        changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)

        // Turned off so the next tap on the button requests location rather than clearing.
        requireView().findViewById<ImageButton>(R.id.ib_locate_or_clear_search)?.isActivated = false

        requireView().findViewById<EditText>(R.id.et_search)?.text?.clear()

        mAdapter?.clean()

        if (App.currentCenterList.isNotEmpty()) {
            for (center in App.currentCenterList) {
                Utils.Log("Showing connected center: ${center.name}")
                // Items are added one by one in list order, unsorted; the adapter receives a
                // location later, when the listener sets userLocation.
                mAdapter?.addData(center)
            }

            // Connected centers reuse the gray result markers, replacing any search markers.
            addSearchResultsMarkers(App.currentCenterList)

            applyModeUX(MODE_CONNECTED_CENTERS)
        } else {
            Utils.Log("Showing no connected centers")
            applyModeUX(MODE_NO_CONNECTED_CENTERS)
        }

        // Called directly because this path produces no Render state.
        hideLoader()
    }

    /**
     * Does nothing before configureUI has created bottomSheetBehavior.
     */
    private fun changeBottomSheetState(int: Int) {
        bottomSheetBehavior?.state = int
    }

    private fun initializeRecyclerAdapter() {
        // Without a context, mAdapter stays null, which the dynamic-link branch of
        // renderScreenState checks for.
        context?.let { ctx ->
            mAdapter = CenterRecyclerAdapter(
                    centers = listOf(),
                    userLocation = null,
                    onCenterMapRequest = ::onCenterItemSelected
            )

            requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.apply {
                adapter = mAdapter
            }
            requireView().findViewById<RecyclerView>(R.id.rv_centers_list)?.layoutManager =
                    LinearLayoutManager(ctx)
        }
    }

    /**
     * Highlights one center. The old highlight is removed, a circular image marker with a primary
     * border is added once the image loads, and the camera jumps there.
     */
    internal fun onCenterItemSelected(
            center: Center,
            showDialog: Boolean = false
    ) {
        currentItemMarker?.remove()
        googleMap?.let { googleMap ->
            try {
                // The image is cropped to a circle at 50 dp square, for example 150 x 150 px at
                // density 3, before the border is drawn.
                Glide.with(requireContext())
                        .asBitmap()
                        .load(center.getImageURL())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(
                                RequestOptions.overrideOf(
                                        (MARKER_SIZE_DP * dp).toInt(),
                                        (MARKER_SIZE_DP * dp).toInt()
                                )
                        )
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                            ) {

                                // The snippet holds the center code as text; the marker click
                                // handler parses it back to find the center.
                                currentItemMarker = googleMap.addMarker(
                                        MarkerOptions()
                                                .position(
                                                        LatLng(
                                                                center.location.latitude,
                                                                center.location.longitude
                                                        )
                                                )
                                                .snippet(center.code.toString())
                                                .icon(
                                                        BitmapDescriptorFactory.fromBitmap(
                                                                resource.createBitmapWithBorder(
                                                                        2 * dp,
                                                                        resources.getColor(
                                                                                R.color.primary,
                                                                                null
                                                                        )
                                                                )
                                                        )
                                                )
                                )
                            }

                            // Nothing is released because the bitmap is copied into the marker
                            // icon when the image is ready.
                            override fun onLoadCleared(placeholder: Drawable?) {

                            }
                        })
            } catch (e: Exception) {
                Utils.Log("Error displaying map marker for ${center.name}: ${e.message}")
            }
        }

        // Moves without animation, unlike centerMapOnLocation, so the camera is on the center
        // before any dialog opens.
        googleMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                        LatLng(center.location.latitude, center.location.longitude),
                        MAP_ZOOM_LEVEL
                )
        )

        if (showDialog) {
            (activity as? ActivityCenters)?.showCenterDetailsDialog(center)
        }
    }

    /**
     * Animates over 2000 ms at MAP_ZOOM_LEVEL with no completion callback. Without a map or a
     * location it does nothing.
     */
    private fun centerMapOnLocation(location: Location?) {
        googleMap?.apply {
            location?.let {
                animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                LatLng(location.latitude, location.longitude),
                                MAP_ZOOM_LEVEL
                        ),
                        2000,
                        null
                )
            }
        }
    }

    private fun updateUserLocationMarker(location: Location?) {
        mainMarker?.remove()
        // The local copy lets the null check smart-cast the mutable property.
        val googleMap = googleMap
        if (googleMap != null && location != null) {
            mainMarker = googleMap.addMarker(
                    MarkerOptions()
                            .position(
                                    LatLng(
                                            location.latitude, location.longitude
                                    )
                            )
            )
        }
    }

    /**
     * Removes the highlight and every existing result marker, then requests image markers for up
     * to the first results. A null list only clears them.
     */
    private fun addSearchResultsMarkers(results: List<Center>?) {
        currentItemMarker?.remove()
        searchResultsMarkers?.apply {
            for (marker in this) {
                marker.remove()
            }
            // The new list is assigned while the old one is still the apply receiver; the loop
            // above has already finished with it.
            searchResultsMarkers = ArrayList()
        }

        results?.let {
            googleMap?.let { googleMap ->
                var iterator = 0

                for (center in it) {
                    // The check runs before the increment, so indices 0 through 25 pass and at
                    // most 26 image requests start.
                    if (iterator > MAX_MARKERS) break

                    try {
                        Glide.with(requireContext())
                                .asBitmap()
                                .load(center.getImageURL())
                                .apply(RequestOptions.circleCropTransform())
                                .apply(
                                        RequestOptions.overrideOf(
                                                (MARKER_SIZE_DP * dp).toInt(),
                                                (MARKER_SIZE_DP * dp).toInt()
                                        )
                                )
                                .into(object : CustomTarget<Bitmap>() {
                                    override fun onResourceReady(
                                            resource: Bitmap,
                                            transition: Transition<in Bitmap>?
                                    ) {

                                        val marker = googleMap.addMarker(
                                                MarkerOptions()
                                                        .position(
                                                                LatLng(
                                                                        center.location.latitude,
                                                                        center.location.longitude
                                                                )
                                                        )
                                                        .snippet(center.code.toString())
                                                        .icon(
                                                                BitmapDescriptorFactory.fromBitmap(
                                                                        resource.createBitmapWithBorder(
                                                                                2 * dp,
                                                                                resources.getColor(
                                                                                        R.color.gray,
                                                                                        null
                                                                                )
                                                                        )
                                                                )
                                                        )
                                        )

                                        // Markers join the list only when their image is ready, so
                                        // a later call to this method removes only those that have
                                        // loaded by then.
                                        marker?.let { searchResultsMarkers?.add(it) }
                                    }

                                    override fun onLoadCleared(placeholder: Drawable?) {

                                    }
                                })
                    } catch (e: Exception) {
                        Utils.Log("Error displaying map marker for ${center.name}: ${e.message}")
                    }

                    iterator++
                }

                // Records the camera target when the markers are requested. The camera-idle
                // listener measures pans from this point.
                lastMarkersLocation.latitude = googleMap.cameraPosition.target.latitude
                lastMarkersLocation.longitude = googleMap.cameraPosition.target.longitude
            } // end googleMap?.let
        }
    }

    /**
     * Starts at latitude 0, longitude 0 until onMapReady copies in the first camera target.
     */
    private val lastMarkersLocation = Location( "drasaLixLocation")

    override fun onMapReady(googleMap: GoogleMap) {
        App.log("onMapReady")
        googleMap?.let { googleMapParam ->

            App.lastKnownLocation.let { location ->

            mainMarker = googleMapParam.addMarker(
                    MarkerOptions().position(
                            LatLng(
                                    location.latitude,
                                    location.longitude
                            )
                    )
            )

                googleMapParam.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                        location.latitude,
                                        location.longitude
                                ),
                                MAP_ZOOM_LEVEL
                        )
                )
            }

            // Handles clicks on both result and highlight markers, which carry a code snippet. It
            // finds the clicked center by its code and fetches it again.
            googleMapParam.setOnMarkerClickListener { marker ->

                val searchResults = searchResultsCenters
                val centers =
                        if (searchResults != null && searchResults.isNotEmpty()) {
                            // connected centers together with the search results
                            merge(App.currentCenterList, searchResults)
                        } else {
                            App.currentCenterList
                        }

                // toInt throws for a marker without a numeric snippet, such as the user marker.
                centers.firstOrNull { center ->
                    center.code == marker?.snippet?.toInt()
                }?.let { center ->
                    (activity as? ActivityCenters)?.let { centersActivity ->
                        centersActivity.mAction = ActivityCenters.ACTION_OPEN_CENTER_DETAILS
                        // The fetch ends as OnGetCenterSuccess, which shows the details dialog for
                        // the action set just above.
                        mViewModel.getCenter(center)
                    }
                }

                // Returning true consumes the click, so the map does not open an info window or
                // move the camera itself.
                true
            }

            // Stored only now, so the marker methods before this point skip their map work.
            this.googleMap = googleMapParam

            // Sets the first reference point, so the idle listener measures distance from the
            // starting view.
            lastMarkersLocation.latitude = googleMapParam.cameraPosition.target.latitude
            lastMarkersLocation.longitude = googleMapParam.cameraPosition.target.longitude

            googleMapParam.setOnCameraIdleListener {
                // Only the map-only and search modes search on pan; the connected modes leave the
                // markers as they are.
                if (mode == MODE_MAP_ONLY || mode == MODE_SEARCH_RESULTS || mode == MODE_NO_SEARCH_RESULTS) {
                    val mapCenterLocation = Location("drasaLixLocation")
                    mapCenterLocation.longitude = googleMapParam.cameraPosition.target.longitude
                    mapCenterLocation.latitude = googleMapParam.cameraPosition.target.latitude

                    // distance in kilometers
                    val distanceToLastMarkerLocation =
                            mapCenterLocation.distanceTo(lastMarkersLocation) / 1000

                    // distanceTo returns metres, so the division gives kilometres. A pan of 45,000
                    // m gives 45 km, which is over the 30 km limit and starts a new search within a
                    // 30 km radius of the new map center.
                    if (distanceToLastMarkerLocation > 30f) {
                            // The results return as ShowSearchResults, and the marker redraw moves
                            // lastMarkersLocation to the current camera target.
                            mViewModel.search(
                                    location = mapCenterLocation,
                                    radius = 30,
                                    profile = mProfile
                            )
                    }
                }
            }

            val action = getAction()
            if (action == 3 ||
                    action == 4 ||
                    action == 5) {

                // For the activity's actions 3, 4 or 5, the passed center gets the highlight
                // marker once the map exists.
                if (!mCenter.isEmpty()) {
                    onCenterItemSelected(mCenter)
                }

                hideLoader()
            }

            if (pendingBottomSheetState != -1) {
                changeBottomSheetState(pendingBottomSheetState)
            }

            // Runs once. It pads the map container by the list's current height, and onSlide then
            // adjusts the padding as the sheet moves.
            if (updateMapAfterFirstRun) {
                requireView().findViewById<FragmentContainerView>(R.id.fr_map)?.apply {
                    requireView().findViewById<ScrollView>(R.id.sv_centers)?.let {
                        setPadding(0, 0, 0, it.height)
                    }
                }
                updateMapAfterFirstRun = false
            }
        }
    }

    /**
     * Registered with ActivityCenters in onCreate; the activity calls it after storing a new fix
     * in App.lastKnownLocation.
     */
    private val lastKnownLocationListener = object : DrasaLixActivity.LastKnownLocationInterface {
        override fun onLastKnownLocationReceived() {
            App.lastKnownLocation.let { location ->
                // The list keeps connected centers ordered by distance from this location.
                mAdapter?.userLocation = location
                when (mode) {
                    MODE_CONNECTED_CENTERS -> {
                        // mAdapter is null only if setup found no context; then the same camera
                        // and marker steps run without re-sorting.
                        mAdapter?.centers?.let { centerList ->
                            mViewModel.handleCenters(centerList)

                            centerMapOnLocation(location)

                            updateUserLocationMarker(location)

                            hideLoader()
                        } ?: run {
                            centerMapOnLocation(location)

                            updateUserLocationMarker(location)

                            hideLoader()
                        }
                    }

                    // In map-only and search modes a new fix searches for centers within a 100 km
                    // radius of the user.
                    MODE_SEARCH_RESULTS, MODE_MAP_ONLY -> {
                        // The results come back through the state observer and replace the list
                        // and markers.
                        mViewModel.search(
                                location = location,
                                radius = 100,
                                profile = mProfile
                        )

                        // The camera animates to the user while the search runs, and the marker is
                        // moved to the new fix.
                        centerMapOnLocation(location)

                        updateUserLocationMarker(location)

                        hideLoader()
                    }
                    else -> {
                        // The other modes only recenter and move the user marker, with no new
                        // search.
                        centerMapOnLocation(location)

                        updateUserLocationMarker(location)

                        hideLoader()
                    }
                }
            }
        }

        // Nothing to do here.
        override fun onLocationPermissionGranted() {}
    }

    /**
     * Leaves this screen by starting the home activity from the application context.
     */
    fun isDisconnected() {
        startActivity(activity?.applicationContext?.let { context ->
            ActivityHome.newIntent(context)
        })
    }

    /**
     * Restores the connection flag and re-enables the search field, the button and the bottom
     * navigation.
     */
    fun isConnected() {
        isNetworkConnected = true

        requireView().findViewById<ImageButton>(R.id.ib_locate_or_clear_search)?.isEnabled = true
        requireView().findViewById<EditText>(R.id.et_search)?.isEnabled = true
        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.isEnabled =
                true
    }

    /**
     * Disables input so no new search or location request starts during a load, then shows the
     * activity's loader.
     */
    fun showLoader() {
        requireView().findViewById<ImageButton>(R.id.ib_locate_or_clear_search)?.isEnabled = false
        requireView().findViewById<EditText>(R.id.et_search)?.isEnabled = false
        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.isEnabled =
                false

        (activity as? ActivityCenters)?.showLoader()
    }

    /**
     * Mirrors showLoader: it re-enables the same three views and hides the activity's loader.
     */
    private fun hideLoader() {
        requireView().findViewById<ImageButton>(R.id.ib_locate_or_clear_search)?.isEnabled = true
        requireView().findViewById<EditText>(R.id.et_search)?.isEnabled = true
        requireView().findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation)?.isEnabled =
                true

        (activity as? ActivityCenters)?.hideLoader()
    }

    /**
     * Reads the hosting activity's action, which can differ from the mAction argument stored in
     * onCreate; it returns 0 when the host is not ActivityCenters.
     */
    private fun getAction(): Int = (activity as? ActivityCenters)?.mAction ?: 0

    /**
     * Acts only on a center present in App.currentCenterList with the same code. It flags that
     * stored instance, not the passed one, before asking for the disconnect.
     */
    fun onCenterDisconnectRequest(center: Center) {
        if (isNetworkConnected) {
            App.currentCenterList.firstOrNull { c ->
                c.code == center.code
            }?.let { currentCenter ->
                currentCenter.isConnectedWithUser = false
                mViewModel.disconnectCenter(currentCenter, mProfile.code)
            }
        }
    }

    /**
     * Marks the passed center connected at once. It accepts any terms first, then connects;
     * OnCenterConnected follows.
     */
    fun onCenterConnectRequest(center: Center) {
        if (isNetworkConnected) {
            center.isConnectedWithUser = true

            center.terms?.apply {
                mViewModel.acceptTerms(this)
            }

            mViewModel.connectCenter(center, mProfile.code)
        }
    }

    fun onSendEmail(center: Center) {
        // The first staff member's email takes priority; the center's own email is used only when
        // there is no staff.
        if (center.staff.isNotEmpty()) {
            try {
                startActivity(
                        Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.fromParts(
                                    "mailto",
                                    center.staff[0].email,
                                    null
                            )
                        }
                )
            } catch (e: ActivityNotFoundException) {
                // Shown when no installed app handles mailto links.
                Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
            }
        } else {
            if (center.email.isNotEmpty()) {
                try {
                    startActivity(
                            Intent(Intent.ACTION_SENDTO).apply {
                                data = Uri.fromParts(
                                        "mailto",
                                        center.email,
                                        null
                                )
                            }
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, getString(R.string.unavailable), Toast.LENGTH_LONG).show()
                    // Returns early so the analytics event below is not logged when no email app
                    // opened.
                    return
                }

                App.firebaseAnalytics?.logEvent(
                        "send_center_email",
                        Bundle().apply {
                            putString("center_name", center.name)
                            putInt("center_id", center.code)
                        }
                )
            } else {
                Toast.makeText(
                        context,
                        getString(R.string.unavailable),
                        Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun onCallCenter(center: Center) {
        if (center.phone.isNotEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is needed.
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:${center.phone}")
            startActivity(callIntent)

            App.firebaseAnalytics?.logEvent(
                    "call_center",
                    Bundle().apply {
                        putString("center_name", center.name)
                        putInt("center_id", center.code)
                    }
            )
        } else {
            Toast.makeText(
                    context,
                    getString(R.string.unavailable),
                    Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Handles back press. Collapses the bottomSheet unless it is already collapsed.
     *
     * @return true when the bottomSheet is already collapsed or there is no bottomSheet, else false
     */
    fun onBackPressed(): Boolean {
        // A collapsed sheet returns true at once. Otherwise the sheet collapses and the method
        // returns false, because the behaviour is not null.
        bottomSheetBehavior?.apply {
            if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                return true
            } else {
                changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        }

        return bottomSheetBehavior == null
    }

    /**
     * Argument keys, mode codes and drawing constants shared by the fragment and its callers.
     */
    companion object {
        // fragment tag
        const val ARG_TAG = "centerDirectoryFragment"

        const val ARG_PROFILE = "argProfile"
        const val ARG_CENTER = "argCenter"
        const val ARG_ACTION = "argAction"

        /**
         * The values that mode holds; applyModeUX has one branch for each.
         */
        const val MODE_MAP_ONLY = 0
        const val MODE_CONNECTED_CENTERS = 1
        const val MODE_NO_CONNECTED_CENTERS = 2
        const val MODE_SEARCH_RESULTS = 3
        const val MODE_NO_SEARCH_RESULTS = 4

        /**
         * Marker images are MARKER_SIZE_DP multiplied by dp pixels square; MAX_MARKERS caps the
         * loop in addSearchResultsMarkers.
         */
        const val MARKER_SIZE_DP = 50
        const val MAP_ZOOM_LEVEL = 12.5f
        const val MAX_MARKERS = 25

        /**
         * Defaults until onCreate overwrites them from the resources; both are shared by every
         * instance.
         */
        var dp = 4f
        var bottomSheetHeight = 200f

        /**
         * JvmOverloads generates Java overloads for the default arguments.
         */
        @JvmOverloads
        fun newInstance(
                profile: Profile = Profile.empty(),
                center: Center? = Center.empty(),
                action: Int? = 1
        ) = CenterDirectoryFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_PROFILE, profile)
                // A null center or action is replaced here, so onCreate always finds both keys.
                putParcelable(ARG_CENTER, center ?: Center.empty())
                putInt(ARG_ACTION, action ?: 1)
            }
        }
    }
}
