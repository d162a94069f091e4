/*
 * Shows a dialog that offers a reward after onboarding: either connecting with a nearby center and
 * accepting its terms, or a free-app fallback. onCreate reads the profile and type from the
 * arguments. onViewCreated then picks a branch from the profile's reward type and either waits for
 * the host activity to supply a location or starts a center search at once. States rendered from
 * the view model drive the rest: search results lead to fetching the nearest center, a fetched
 * center fills the center item and terms list, and a connected center makes ActivityHome close the
 * dialog. The count of checked term switches decides whether the confirm button is enabled.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs.benefits

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.InfoBar
import org.drasalix.myopia.java.ui.SingleCenterItem
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.adapters.TermsRecyclerAdapter
import org.drasalix.myopia.kotlin.presentation.centers.CenterScreenState
import org.drasalix.myopia.kotlin.presentation.dialogs.LongTextDialog
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome

class CenterBenefitsDialog: DialogFragment() {

    companion object {
        const val ARG_TAG = "benefitsCenterFragment"
        const val ARG_TYPE = "argType"
        const val ARG_PROFILE = "argProfile"

        const val TYPE_ONBOARDING_REWARD = 0

        const val CLOSE_DIALOG_CENTER_CONNECTED = 0
        const val CLOSE_DIALOG_USER_WANTS_SEARCH = 1

        /**
         * Stores the profile and type in the arguments bundle, which onCreate reads back; by
         * default it uses the app's current profile and the onboarding reward type.
         */
        fun newIntent(profile: Profile = App.currentProfile, type: Int = TYPE_ONBOARDING_REWARD): CenterBenefitsDialog {
            val dialog = CenterBenefitsDialog()
            val args = Bundle()
            args.putParcelable(ARG_PROFILE, profile)
            args.putInt(ARG_TYPE, type)
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * Assigned in onCreate, so it is set before any view callback reads it.
     */
    private lateinit var profile: Profile
    /**
     * Assigned only in inflateTerms, so it stays uninitialized while no center with terms has been
     * rendered.
     */
    private lateinit var mAdapterTerms: TermsRecyclerAdapter
    /**
     * True only on the center-connection branch; while it is false, shouldEnableAcceptButton keeps
     * confirm disabled.
     */
    private var includesTerms: Boolean = false
    /**
     * Counts switches turned on minus switches turned off; it is compared with the number of terms
     * to decide whether confirm is enabled.
     */
    private var termSwitchesChecked = 0
    /**
     * With 1 column, the terms grid lays out as a single vertical list.
     */
    private var recyclerViewColumns = 1
    private var longTextDialog: LongTextDialog? = null
    /**
     * Holds the fetched center's terms with an empty finalities list; its terms size is the target
     * that termSwitchesChecked must reach.
     */
    private var termsFinalities: Terms = Terms.empty()
    private var dialogType = TYPE_ONBOARDING_REWARD
    private val mViewModel: BenefitsCenterFragmentViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle or a missing type both fall back to the onboarding reward
        // type.
        dialogType = arguments?.getInt(ARG_TYPE, TYPE_ONBOARDING_REWARD) ?: TYPE_ONBOARDING_REWARD
        profile = arguments?.getParcelable(ARG_PROFILE) ?: Profile.empty()
        // An absent profile becomes Profile.empty(), and an empty profile dismisses the dialog
        // before any view is created.
        if (profile.isEmpty()) {
            dismiss()
        }
        // The style is set in onCreate so that it is in place before the dialog window is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Besides inflating the layout, this registers lastKnownLocationListener with the host
        // when the host is an ActivityHome, so location events reach this dialog.
        val view = inflater.inflate(R.layout.dialog_center_benefits, container, false)
        (activity as? ActivityHome)?.setLastKnownLocationDelegate(lastKnownLocationListener)

        dialog?.apply {
            // A transparent window background lets only the layout's own background show.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The reward type depends on the profile and the last known country. A value other than 0
        // or 1 takes neither branch and leaves only the close button and the observers set up.
        val rewardType = profile.getRewardType(App.lastKnownCountry)

        // 0: connection with a center, 1: free app fallback
        if (rewardType == 0) {

            includesTerms = true
            requireView().findViewById<InfoBar>(R.id.ib_reward)?.setText(getString(R.string.onboarding_reward_unlocked_connection))
            requireView().findViewById<TextView>(R.id.tv_reward)?.setText(
                getString(
                    R.string.onboarding_eye_check_result_teaser,
                    if(profile.getAgeFromDateOfBirth() < 40) getString(R.string.myopia) else getString(R.string.presbyopia)
                )
            )

            // Default start visibility.
            requireView().findViewById<InfoBar>(R.id.ib_reward)?.hide()
            requireView().findViewById<TextView>(R.id.tv_reward)?.hide()
            requireView().findViewById<SingleCenterItem>(R.id.sci_nearest)?.hide()
            requireView().findViewById<Button>(R.id.bt_location)?.hide()

            (activity as? ActivityHome)?.let { activity ->
                val checkLocationPermission = PermissionManager.checkLocationPermission(activity)

                // With permission, the search waits until lastKnownLocationListener reports a
                // location. Without permission, the search runs at once from
                // App.lastKnownLocation, and the location button lets the user grant permission
                // later.
                if (checkLocationPermission) {
                    (activity as? DrasaLixActivity)?.requestLastKnownLocation()
                    // Keeps skip disabled and confirm spinning until a state is rendered.
                    showLoader()
                } else {
                    // We find the closest center and show the benefits.
                    findNearestCenter()
                    requireView().findViewById<Button>(R.id.bt_location)?.setOnClickListener {
                        activity.requestLocationPermission()
                    }
                }
            }

            requireView().findViewById<Button>(R.id.bt_confirm)?.setText(getString(R.string.connect_with_center))
            requireView().findViewById<Button>(R.id.bt_skip)?.setOnClickListener {
                dismiss()
            }

        } else if (rewardType == 1) {


            includesTerms = false
            showFallbackRewardUI()
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            dismiss()
        }

        // Runs on both reward branches, so failures are handled in the fallback case too.
        initStates()

        super.onViewCreated(view, savedInstanceState)
    }
    /**
     * Switches the views to the free-app reward by hiding the center item, location button, terms
     * list and skip, and by making confirm simply dismiss. It is used for reward type 1 and when a
     * search finds no centers.
     */
    private fun showFallbackRewardUI() {
        requireView().findViewById<InfoBar>(R.id.ib_reward)?.setText(getString(R.string.onboarding_reward_unlocked_free_app))
        requireView().findViewById<TextView>(R.id.tv_reward).setText(getText(R.string.onboarding_free_app_teaser))
        requireView().findViewById<SingleCenterItem>(R.id.sci_nearest)?.hide()
        requireView().findViewById<Button>(R.id.bt_location)?.hide()
        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.hide()
        requireView().findViewById<Button>(R.id.bt_confirm)?.setText(getString(R.string.got_it))
        requireView().findViewById<Button>(R.id.bt_confirm)?.setType(2)
        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.bt_skip)?.hide()
    }

    private fun initStates() {
        mViewModel.state.observe(this) {
            // render state
            updateUI(it)
        }

        mViewModel.failure.observe(this) {
            // render failure
            handleErrors(it)
        }
    }

    /**
     * Loading shows the loader, and Render hides it and passes on the inner state; null and any
     * other state change nothing.
     */
    private fun updateUI(screenState: ScreenState<CenterScreenState>?) {
        if (screenState is ScreenState.Loading) {
            showLoader()
        } else if (screenState is ScreenState.Render) {
            hideLoader()
            renderScreenState(screenState.renderState)
        }
    }

    private fun renderScreenState(screenState: CenterScreenState?) {
        when (screenState) {
            is CenterScreenState.ShowSearchResultsBenefits -> {
                // Success - nearest center found.
                if (screenState.centerList.isNotEmpty()) {
                    showLoader()
                    // The chosen center is fetched by its code and comes back as
                    // OnGetCenterSuccess, so the loader stays on until then.
                    mViewModel.getCenter(getNearestCenter(screenState.centerList, screenState.location).code)
                }else{
                    // No centers found: fall back to the free app reward.
                    showFallbackRewardUI()
                    // The reward texts started hidden on the connection branch, so the fallback
                    // must show them explicitly.
                    requireView().findViewById<InfoBar>(R.id.ib_reward)?.show()
                    requireView().findViewById<TextView>(R.id.tv_reward)?.show()
                    hideLoader()
                }
            }
            is CenterScreenState.OnGetCenterSuccess -> {
                hideLoader()

                // Center default visibility.
                requireView().findViewById<TextView>(R.id.tv_reward)?.show()
                requireView().findViewById<InfoBar>(R.id.ib_reward)?.show()

                (activity as? ActivityHome)?.let { activity ->
                    val checkLocationPermission = PermissionManager.checkLocationPermission(activity)

                    // The location button appears only without permission, inviting the user to
                    // grant it so that a real device location can be used.
                    if (!checkLocationPermission) {
                        requireView().findViewById<Button>(R.id.bt_location)?.show()
                    }
                }

                // The item's action, labelled with the change text, asks ActivityHome to close the
                // dialog with CLOSE_DIALOG_USER_WANTS_SEARCH so the user can search.
                requireView().findViewById<SingleCenterItem>(R.id.sci_nearest)?.setCenter(screenState.center, null) {
                    (activity as? ActivityHome)?.closeCenterBenefitsDialog(CLOSE_DIALOG_USER_WANTS_SEARCH)
                }
                requireView().findViewById<SingleCenterItem>(R.id.sci_nearest)?.setActionText(getString(R.string.change))
                requireView().findViewById<SingleCenterItem>(R.id.sci_nearest)?.show()

                screenState.center.terms?.let {
                    // Only the center's terms are kept; finalities are left empty for this list.
                    termsFinalities = Terms(it, listOf())
                    if(!termsFinalities.isEmpty()) {
                        inflateTerms(termsFinalities)
                    }
                }

                // Confirm is enabled only once every term's switch is on. For example, with 2
                // terms it becomes enabled after both switches are checked.
                shouldEnableAcceptButton()
                requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
                    // Clicking confirm requests terms acceptance (when the center has terms) and
                    // the connection together; success arrives as OnCenterConnected.
                    showLoader()
                    screenState.center.terms?.let {
                        mViewModel.acceptTerms(it)
                    }
                    mViewModel.connectCenter(screenState.center, profile)
                }
            }
            is CenterScreenState.OnCenterConnected -> {
                (activity as? ActivityHome)?.closeCenterBenefitsDialog(CLOSE_DIALOG_CENTER_CONNECTED, screenState.center)
            }
            else -> {}
        }
    }

    private fun inflateTerms(terms: Terms) {
        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.show()
        // The adapter reports row taps to onClickTerm and switch toggles to onClickSwitch.
        mAdapterTerms = TermsRecyclerAdapter(terms, ::onClickTerm, ::onClickSwitch)
        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.adapter = mAdapterTerms
        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.layoutManager = GridLayoutManager(context, recyclerViewColumns, RecyclerView.VERTICAL, false)
    }

    private fun onClickTerm(clickedItem: Terms, position: Int) {
        longTextDialog = when {
            position < clickedItem.terms.size -> {
                val title = clickedItem.terms[position].name!!
                val terms = clickedItem.terms[position].terms!!
                LongTextDialog.newInstance(title, terms)
            }
            else -> {
                // Positions at or past terms.size map into finalities after the terms; with 3
                // terms, position 4 opens finalities[1].
                val title = clickedItem.finalities[position - clickedItem.terms.size].name!!
                val text = clickedItem.finalities[position - clickedItem.terms.size].text!!
                LongTextDialog.newInstance(title, text)
            }
        }
        // Showing it through childFragmentManager ties the text dialog to this dialog's lifecycle.
        val ft = childFragmentManager
        longTextDialog?.show(ft, "longTextDialog")
    }

    private fun onClickSwitch(isChecked: Boolean) {
        if (isChecked) {
            this.termSwitchesChecked = termSwitchesChecked.inc()
        } else {
            this.termSwitchesChecked = termSwitchesChecked.dec()
        }
        // Each toggle moves the count by one and then re-evaluates the confirm button.
        shouldEnableAcceptButton()
    }

    private fun shouldEnableAcceptButton() {
        // For example, with includesTerms true and 3 terms, confirm is enabled at 3 checked and
        // disabled at 2. With includesTerms false it is always disabled.
        requireView().findViewById<Button>(R.id.bt_confirm)?.isEnabled = includesTerms && termSwitchesChecked == termsFinalities.terms.size
    }

    /**
     * Starts from the first center, then scans only centers with a non-empty address and keeps one
     * only when it is strictly closer. If every address is empty, the first center is returned.
     * With distances of 250 and 80, the second center wins.
     */
    private fun getNearestCenter(centers: List<Center>, deviceLocation: Location?): Center {
        var closest: Center = centers.first()
        var distance = Float.MAX_VALUE
        centers.filter {
            it.address != ""
        } . forEach { center ->
            val centerDistance = getDistance(deviceLocation, center.location)
            if (centerDistance < distance) {
                distance = centerDistance
                closest = center
            }
        }
        return closest
    }

    /**
     * Location.distanceTo gives metres. If either location is null, the result is a fixed 100, so
     * when the device location is null every center ties at 100 and the first center with an
     * address is kept.
     */
    private fun getDistance(deviceLocation: Location?, centerLocation: Location?): Float {
        return if(deviceLocation != null && centerLocation != null) {
            deviceLocation.distanceTo(centerLocation)
        } else {
            100f
        }
    }

    private fun findNearestCenter() {
        // Searches around App.lastKnownLocation with radius 100 for this profile; the results
        // arrive as ShowSearchResultsBenefits.
        mViewModel.search(location = App.lastKnownLocation, radius = 100, profile = profile)
        showLoader()
    }

    /**
     * A network failure shows the offline toast and dismisses the dialog. Any other failure keeps
     * the dialog open and shows the generic error in the info bar.
     */
    private fun handleErrors(failure: Failure) {
        hideLoader()
        if (failure is Failure.NetworkConnection) {
            Toast.makeText(activity as ActivityHome, getString(R.string.status_offline), Toast.LENGTH_SHORT).show()
            dismiss()
        } else {
            requireView().findViewById<InfoBar>(R.id.ib_reward).setText(getString(R.string.generic_error))
            requireView().findViewById<InfoBar>(R.id.ib_reward).setType(0)
            requireView().findViewById<InfoBar>(R.id.ib_reward).show()
        }
    }

    /**
     * The activity calls these callbacks; the view null checks return early because requireView
     * would throw once the view is gone.
     */
    private val lastKnownLocationListener = object : DrasaLixActivity.LastKnownLocationInterface {
        override fun onLastKnownLocationReceived() {
            if (view == null) return
            findNearestCenter()
        }

        // After permission is granted, this asks for a location; its arrival calls
        // onLastKnownLocationReceived, which starts the search.
        override fun onLocationPermissionGranted() {
            if (view == null) return
            (activity as? ActivityHome)?.requestLastKnownLocation()
            // Default start visibility.
            requireView().findViewById<Button>(R.id.bt_location)?.hide()
            showLoader()
        }

    }

    /**
     * Shared by the search, fetch and connect steps; hideLoader undoes both changes.
     */
    fun showLoader() {
        requireView().findViewById<Button>(R.id.bt_skip)?.setEnabled(false)
        requireView().findViewById<Button>(R.id.bt_confirm)?.showLoader()
    }

    fun hideLoader() {
        requireView().findViewById<Button>(R.id.bt_skip)?.setEnabled(true)
        requireView().findViewById<Button>(R.id.bt_confirm)?.hideLoader()
    }

    /**
     * Commits with commitAllowingStateLoss, so the dialog can be added even after the host has
     * saved its state; such a transaction may not be restored.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

}
