package org.drasalix.myopia.kotlin.presentation.centers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainAppointments
import org.drasalix.myopia.kotlin.presentation.adapters.AppointmentRecyclerAdapter

class CenterAppointmentsFragment : Fragment() {

    // ViewModels
    private val mViewModel: ActivityCentersViewModel by viewModel()

    // Member variables
    private var mAction = 0 // OnActionPerformed
    private var mAppointmentIdForAction = 0
    /**
     * Assigned only when appointments are obtained, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAppointments : List<Appointment>
    private lateinit var mProfile : Profile

    // Adapter
    private var mAdapter: AppointmentRecyclerAdapter? = null

    companion object {
        // Constants
        const val ARG_TAG = "argCenterAppointmentsFragment"
        const val ARG_PROFILE = "argProfile"
        const val ARG_ACTION = "argAction"
        const val ACTION_NONE = 0

        /**
         * Creates a new instance of this fragment which shows and manages an appointment list.
         */
        @JvmOverloads
        fun newInstance(profile: Profile = Profile.empty(),
                        action: Int? = ACTION_NONE,
                        appointmentIdForAction: Int? = 0) : CenterAppointmentsFragment {
            val f = CenterAppointmentsFragment()
            val args = Bundle()
            args.putParcelable(ARG_PROFILE, profile)
            // A null action or id is stored as ACTION_NONE or 0, which the render step treats as
            // "no action".
            args.putInt(ARG_ACTION, action?:ACTION_NONE)
            // This literal key must match the one read in onCreate, because there is no constant
            // for it.
            args.putInt("argAppointmentId", appointmentIdForAction?: 0)
            f.arguments = args
            return f
        }
    }

    // LIFECYCLE METHODS

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout associated to this fragment and return the inflated view
        return inflater.inflate(R.layout.fragment_centers_appointments, container, false)
    }

    //Called When initializing the fragment instance
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initializing fragment's member variables from the passed arguments Bundle
        mProfile = arguments?.getParcelable(ARG_PROFILE) ?: App.currentProfile ?: Profile.empty()
        // getInt returns 0 for a missing key, which equals ACTION_NONE, so a missing action and no
        // action behave the same.
        mAction = arguments?.getInt(ARG_ACTION) ?: ACTION_NONE
        mAppointmentIdForAction = arguments?.getInt("argAppointmentId") ?: 0

        // Initialize view states
        initStates()
    }

    //Called after "onCreateView" completes execution. When "onViewCreated" is called,
    // the view has been created so the UI and initialization logic can be performed.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Configuring the UI & getting fresh data
        configureUI()
        // Appointments are fetched again every time the view is created, not only on the first
        // creation.
        getAppointments()
    }

    ///////////////////// STATE MANAGEMENT////////////////////////////////////////////////////////

    private fun initStates() {
        // Observers are registered once in onCreate with the fragment as owner, so recreating the
        // view does not add duplicates.
        mViewModel.state.observe(this) { updateUI(it) }
        mViewModel.failure.observe(this) { handleErrors(it) }
    }

    private fun configureUI() {
        // Initially hide the empty list layout by default
        view!!.findViewById<LinearLayout>(R.id.ll_no_appointments)?.hide()

        // Enabling and initialising the add new appointment button action
        view!!.findViewById<FloatingActionButton>(R.id.bt_new_appointment)?.isEnabled = true
        // With exactly one connected center, the directory opens on the most recently connected
        // center with action 5. Any other count, including zero, opens the center list with action
        // 1.
        view!!.findViewById<FloatingActionButton>(R.id.bt_new_appointment)?.setOnClickListener {
            // If there is only one center connected, open the directory on the most recently
            // connected center. Otherwise, show the center list view to choose among connected centers.
            if (App.currentCenterList.size == 1) {
                (activity as? ActivityCenters)?.showCentersDirectoryFragment(
                    App.getMostRecentlyConnectedCenter(),
                    5
                )
            }
            else {
                (activity as? ActivityCenters)?.showCentersDirectoryFragment(
                    action = 1
                )
            }
            // The loader stays visible until a Render of OnAppointmentsObtained or a failure
            // arrives; nothing else hides it.
            showLoader()
        }
    }

    private fun updateUI(state: ScreenState<CenterScreenState>?) {
        // Null and any other state type are ignored, so the UI keeps its last rendering.
        when(state) {
            is ScreenState.Loading -> showLoader()
            is ScreenState.Render -> renderScreenState((state as ScreenState.Render<CenterScreenState>).renderState)
            else -> {}
        }
    }

    private fun handleErrors(failure: Failure?) {
        hideLoader()
        // A null failure falls into the generic error toast.
        when(failure) {
            is Failure.NullResult -> Toast.makeText(context, getString(R.string.username_null), Toast.LENGTH_SHORT).show()
            is ObtainAppointments.ObtainAppointmentsFailure -> {
                // After a fetch failure the empty-list layout is shown, so the screen reads as
                // having no appointments.
                view!!.findViewById<LinearLayout>(R.id.ll_no_appointments)?.show()
                Toast.makeText((activity as? ActivityCenters), getString(R.string.obtain_appointments_failure), Toast.LENGTH_SHORT).show()
            }
            else -> Toast.makeText(context, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderScreenState(renderState: CenterScreenState) {
        when (renderState) {
            is CenterScreenState.OnAppointmentsObtained -> {
                hideLoader() // Hide the loader once appointments have been obtained

                // Newest appointments first
                mAppointments = renderState.appointments.sortedByDescending { it.startTimestamp }

                // Sorting appointments by status
                mAppointments = mAppointments
                    .groupBy { it.status }
                    .let { map ->
                        val sortedList = mutableListOf<Appointment>()
                        // Adds a list to the sorted list only when the list exist in the map
                        map["pending"]?.let { sortedList.addAll(it) }
                        // groupBy keeps the descending start order inside each status, so statuses
                        // come out pending, approved, completed, canceled, each newest first. For
                        // example, completed@3, pending@1, pending@5 becomes pending@5, pending@1,
                        // completed@3.
                        map["approved"]?.let { sortedList.addAll(it) }
                        map["completed"]?.let { sortedList.addAll(it) }
                        map["canceled"]?.let { sortedList.addAll(it) }
                        // Appointments whose status is not one of these four exact strings are
                        // left out of the list entirely.
                        sortedList
                    }

                // If we've got data, then proceed to build the adapter for the recycler views
                if (mAppointments.isNotEmpty()) {
                    view!!.findViewById<ScrollView>(R.id.sv_appointments)?.show() // Show the scroll view
                    view!!.findViewById<LinearLayout>(R.id.ll_no_appointments)?.hide()
                    context?.let {
                        // The adapter is rebuilt on every non-empty render. Until the first one,
                        // mAdapter stays null and onAppointmentDeleted does nothing.
                        mAdapter = AppointmentRecyclerAdapter(mAppointments, ::onAppointmentItemSelected, ::onCenterDetailsSelected, ::onAppointmentReviewSelected)
                        view!!.findViewById<RecyclerView>(R.id.rv_appointments_list)?.adapter = mAdapter
                        view!!.findViewById<RecyclerView>(R.id.rv_appointments_list)?.layoutManager = LinearLayoutManager(it)
                    }
                }
                // If the appointment list is empty then show the empty message info
                else {
                    view!!.findViewById<ScrollView>(R.id.sv_appointments)?.hide()
                    view!!.findViewById<LinearLayout>(R.id.ll_no_appointments)?.show()
                }

                /**
                 * Automatically open fragment dialog for an action (if assigned)
                 */
                if (mAction != CenterAppointmentsFragment.ACTION_NONE) {
                    // An id of 0 means no target appointment, so the action is skipped even when
                    // one was requested.
                    if (mAppointmentIdForAction != 0) {
                        // An unknown code does not cancel the action; the dialog still opens, but
                        // with Appointment.empty().
                        val appointmentForAction = mAppointments.find { it.code == mAppointmentIdForAction }?: Appointment.empty()
                        when(mAction) {
                            // Only actions 8 and 7 open a dialog; any other value does nothing
                            // here.
                            8 -> (activity as? ActivityCenters)?.showCenterAppointmentDialog(
                                center = appointmentForAction.center,
                                appointment = appointmentForAction
                            )
                            7 -> (activity as? ActivityCenters)?.showAppointmentReviewDialog(
                                appointmentForAction.center,
                                appointmentForAction,
                                appointmentForAction.review.rating ?: 0
                            )
                        }
                    }
                    // The action is done once; later refreshes of the list do not open it again.
                    mAction = CenterAppointmentsFragment.ACTION_NONE
                }
            }
            else -> {}
        }
    }

    fun getAppointments() {
        // If no profile was passed and App.currentProfile is null, this requests appointments for
        // the code of Profile.empty().
        mViewModel.getAppointments(mProfile.code)
    }

    // This changes the user interface to show the event as 'canceled'
    // without having to fetch new data
    fun onAppointmentDeleted(appointment: Appointment) {
        // Only the adapter's copy is updated; mAppointments keeps the old status until the next
        // fetch.
        mAdapter?.setCanceled(appointment)
    }


    // INTERACTION AND COMMUNICATION WITH THE HOST

    // Function called by the Recycler View Adapter
    // when an item on the list has been selected
    private fun onAppointmentItemSelected(appointment: Appointment) {
        (activity as? ActivityCenters)?.onEditAppointmentSelected(appointment)
    }

    // Function called by the Recycler View Adapter
    // when a "More Details" option has been selected on an appointment
    private fun onCenterDetailsSelected(selectedCenter: Center) {
        (activity as? ActivityCenters)?.showCenterDetailsDialog(selectedCenter)
    }

    // Function called by the Recycler View Adapter
    // when a review option has been selected on an appointment
    private fun onAppointmentReviewSelected(center: Center, appointment: Appointment, mode: Int) {
        (activity as? ActivityCenters)?.showAppointmentReviewDialog(center, appointment, mode)
    }

    // LOADER

    private fun showLoader() = (activity as? ActivityCenters)?.showLoader()
    private fun hideLoader() = (activity as? ActivityCenters)?.hideLoader()
}
