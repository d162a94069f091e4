/*
 * Runs a dialog for booking, editing or viewing an appointment at a center, with the work split
 * between this fragment and its host activity. In new mode it asks the host for the center's
 * services, then for the chosen service's opening days. It then shows a date picker, fills an hour
 * spinner from the chosen day and collects contact details before reporting the appointment
 * through the delegate. The host calls back into onReceiveAvailableServices, onReceiveOpeningDays,
 * onAppointmentSuccess and onNoAvailableHoursForService. updateStepUI switches panels between the
 * purpose, date, time and ready steps, and toggleConfirmButton re-checks the inputs after each
 * change.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.util.Calendar
import java.util.TimeZone

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.CenterServiceAvailability
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.presentation.adapters.CenterServicesRecyclerAdapter
import org.drasalix.myopia.kotlin.presentation.adapters.DropdownMenuAdapter
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCenters

/**
 * Implements OnDateSetListener so the embedded date picker reports the chosen day back to
 * onDateSet.
 */
class CenterAppointmentDialog : DialogFragment(), DatePickerDialog.OnDateSetListener {

    /**
     * Host callbacks, set in onAttach from the attaching context; the confirm and cancel handlers
     * report through it.
     */
    private var delegate: CenterAppointmentDialog.CenterAppointmentInterface? = null

    /**
     * Filled from the fragment arguments in onCreate, falling back to empty models when an
     * argument is absent.
     */
    private lateinit var mCenter: Center
    private lateinit var mAppointment: Appointment

    private lateinit var mDatePicker: DatePickerDialog
    /**
     * Day the date picker opens on. It is set from the appointment start in onViewCreated,
     * replaced by the first available date in new mode, and replaced by the picked day in
     * onDateSet.
     */
    private lateinit var highlightedCalendarDay: Calendar
    /**
     * Last availability list received from the host; both the date picker's selectable days and
     * the hour ranges are derived from it.
     */
    private var mCenterServiceAvailability = listOf<CenterServiceAvailability>()

    /**
     * Hour ranges behind the spinner; spinner position i maps to element i because the spinner
     * fields are built in this list's order.
     */
    private lateinit var mOpeningHoursRanges: List<Range<Long>>
    /**
     * A range of (0, 0) means no hour has been picked yet; the edit branch of the confirm button
     * relies on this to keep the stored timestamps.
     */
    private var mSelectedHoursRange = Range(0.toLong(), 0.toLong())

    /**
     * Appointment type passed as ARG_ACTION, 4 when none is given. The value 4 lets the user pick
     * a service from the grid, while 9, 10 and 11 preselect one.
     */
    private var mNewAppointmentType = 4
    private lateinit var mAvailableServices: List<String>
    /**
     * Key of the chosen service; an empty string means no service is chosen yet.
     */
    private var selectedServiceItem = String.empty()

    private var mode = MODE_EDIT
    /**
     * Tells onReceiveOpeningDays whether an edit-mode request came from the hour bar (go straight
     * to the spinner) or from the date bar (show the picker).
     */
    private var mEditingHours = false
    /**
     * Lets the spinner's first onItemSelected call only record the range, without advancing to the
     * ready step.
     */
    private var firstTime = true

    private lateinit var openingHoursDropdownAdapter: DropdownMenuAdapter

    companion object {

        const val ARG_CENTER = "argCenter"
        const val ARG_APPOINTMENT = "argAppointment"
        const val ARG_ACTION = "argAction"
        const val ARG_TAG = "centerAppointmentDialog"

        /**
         * Step values accepted by updateStepUI, in the order the booking flow visits them.
         */
        const val STEP_CHOOSE_PURPOSE = 0
        const val STEP_CHOOSE_DATE = 1
        const val STEP_CHOOSE_TIME = 2
        const val STEP_ALL_READY = 3
        /**
         * Mode chosen once in onCreate; it decides which widgets are editable and what the confirm
         * button does.
         */
        const val MODE_NEW = 0
        const val MODE_EDIT = 1
        const val MODE_SHOW = 2

        /**
         * Builds the fragment with its arguments; a null action is stored as 4, the same value
         * onCreate falls back to.
         */
        fun newInstance(
            center: Center = App.getMostRecentlyConnectedCenter(),
            appointment: Appointment = Appointment.empty(),
            action: Int?
        ): CenterAppointmentDialog {
            val args = Bundle()
            args.putParcelable(ARG_CENTER, center)
            args.putParcelable(ARG_APPOINTMENT, appointment)
            args.putInt(ARG_ACTION, action ?: 4)
            val fragment =
                CenterAppointmentDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the arguments, then derives the mode. An empty appointment gives MODE_NEW, status
        // "pending" gives MODE_EDIT, and any other status gives the read-only MODE_SHOW.
        mCenter = arguments?.getParcelable(ARG_CENTER) ?: Center.empty()
        mAppointment = arguments?.getParcelable(ARG_APPOINTMENT) ?: Appointment.empty()
        mNewAppointmentType = arguments?.getInt(ARG_ACTION)
            ?: 4
        mode = when {
            mAppointment.isEmpty() -> MODE_NEW
            mAppointment.status == "pending" -> MODE_EDIT
            else -> MODE_SHOW
        }

        // Applies a light Material dialog theme with no action bar and a minimum width.
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.dialog_center_appointment, container, false)
        // Clears the window's default dialog background so only the inflated layout's own
        // background is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header and default comment are filled only while a context is available.
        context?.let {
            requireView().findViewById<UserAvatar>(R.id.ua_center_logo)
                ?.setCenterLogo(it, mCenter)
            requireView().findViewById<TextView>(R.id.tv_center_name)?.text = mCenter.getNiceName()
            requireView().findViewById<TextView>(R.id.tv_center_address)?.text = mCenter.getAddressWithCity()

            // Picks the display name used in the default comment: 9, 10 and 11 map to their own
            // strings, and any other type uses the digital-habits string. In edit and show modes
            // this text is overwritten below by the stored comment.
            when (mNewAppointmentType) {
                9 -> it.getString(
                    R.string.myopia
                )
                10 -> it.getString(
                    R.string.visual_acuity
                )
                11 -> it.getString(
                    R.string.presbyopia
                )
                else -> it.getString(R.string.digital_habits)
            }.let { type ->
                requireView().findViewById<EditText>(R.id.et_comment)?.setText(
                    // Personalized default message for center
                    it.getString(
                        R.string.appointment_default_comment,
                        /* Service     */type,
                        /* Alias/name  */App.currentProfile.getNameOrAlias()
                    )
                )
            }
        }
        when (mode) {
            MODE_NEW -> {

                // Logs the center's name, code and type to analytics, only when an analytics
                // instance exists.
                App.firebaseAnalytics?.let {
                    val bundle = Bundle()
                    bundle.putString("center_name", mCenter.name)
                    bundle.putInt("center_id", mCenter.code)
                    bundle.putString("center_type", mCenter.centerType)
                    it.logEvent("appointment_center", bundle)
                }

                // Only the default type 4 opens the purpose grid now; other types have their
                // service preselected once the service list arrives.
                if (mNewAppointmentType == 4)
                    updateStepUI(STEP_CHOOSE_PURPOSE)

                // Set from the empty appointment's start for now; onReceiveOpeningDays replaces it
                // with the first available date.
                highlightedCalendarDay = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"))
                    .apply { timeInMillis = mAppointment.startTimestamp }

                requireView().findViewById<TextView>(R.id.tv_title)?.text =
                    getString(R.string.make_appointment)
                requireView().findViewById<Button>(R.id.bt_confirm)?.setText(
                    getString(R.string.make_appointment))

                requireView().findViewById<Button>(R.id.bt_cancel)?.hide()

                // Uses the profile email unless it is empty or the literal text "false", in which
                // case the account email is used.
                val userEmail = if (App.currentProfile.email.isNotEmpty() && App.currentProfile.email != "false")
                    App.currentProfile.email
                else
                    App.currentUserAccount.email

                requireView().findViewById<EditText>(R.id.et_email)?.setText(userEmail)
                requireView().findViewById<EditText>(R.id.et_name)?.setText(App.currentProfile.getNameOrAlias(""))
                requireView().findViewById<EditText>(R.id.et_phone)?.setText(App.currentProfile.phone)

                // The loader stays on until onReceiveAvailableServices hides it;
                // toggleConfirmButton keeps confirm disabled while no service or hour is set.
                showLoader()
                toggleConfirmButton()

                (activity as? ActivityCenters)?.requestCenterAvailableServices(mCenter)
            }
            // Editing starts at the ready step with every field prefilled from the appointment;
            // the purpose card is disabled, so only date, hour and contact data can change.
            MODE_EDIT  -> {

                requireView().findViewById<Button>(R.id.bt_confirm)?.setText(
                    getString(R.string.apply_changes))
                requireView().findViewById<Button>(R.id.bt_cancel)?.show()

                requireView().findViewById<TextView>(R.id.tv_title)?.text =
                    getString(R.string.edit_appointment)

                updateStepUI(STEP_ALL_READY)

                requireView().findViewById<LinearLayout>(R.id.ll_personal_data)?.show()

                highlightedCalendarDay = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"))
                    .apply { timeInMillis = mAppointment.startTimestamp }

                requireView().findViewById<EditText>(R.id.et_email)?.setText(mAppointment.email)
                requireView().findViewById<EditText>(R.id.et_name)?.setText(mAppointment.name)
                requireView().findViewById<EditText>(R.id.et_phone)?.setText(mAppointment.phone)
                requireView().findViewById<EditText>(R.id.et_comment)?.setText(mAppointment.comment)

                requireView().findViewById<ImageView>(R.id.iv_hour_edit)?.show()
                requireView().findViewById<ImageView>(R.id.iv_purpose_edit)?.hide()

                // Keeps the stored service so the confirm-button checks and the opening-days
                // requests use it.
                selectedServiceItem = mAppointment.centerService
                requireView().findViewById<TextView>(R.id.tv_purpose_label)?.text =
                    Center.getServiceName(
                        requireContext(),
                        mAppointment.centerService
                    )
                requireView().findViewById<TextView>(R.id.tv_date_label)?.text =
                    Localization.getDateServerZone(mAppointment.startTimestamp)
                // Shows the stored start and finish times side by side, for example "10:00 -
                // 10:30", both formatted in the server zone.
                requireView().findViewById<TextView>(R.id.tv_hour_label)?.text = String.format(
                    "%s - %s",
                    Localization.getDateHoursMinutesServerZone(mAppointment.startTimestamp),
                    Localization.getDateHoursMinutesServerZone(mAppointment.finishTimestamp)
                )

                requireView().findViewById<TextView>(R.id.tv_hour_label)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_sp_select_hour)?.hide()

                requireView().findViewById<CardView>(R.id.cv_bar_purpose)?.isEnabled = false

                toggleConfirmButton()
            }
            // Read-only view: every bar, edit icon and button is disabled or hidden, and the
            // stored values are only displayed.
            MODE_SHOW  -> {

                requireView().findViewById<TextView>(R.id.tv_title)?.text =
                    getString(R.string.appointment_details)

                updateStepUI(STEP_ALL_READY)

                requireView().findViewById<LinearLayout>(R.id.ll_personal_data)?.show()

                requireView().findViewById<CardView>(R.id.cv_bar_purpose)?.isEnabled =
                    false
                requireView().findViewById<CardView>(R.id.cv_bar_date)?.isEnabled = false
                requireView().findViewById<CardView>(R.id.cv_bar_hour)?.isEnabled = false

                requireView().findViewById<ImageView>(R.id.iv_purpose_status)?.hide()
                requireView().findViewById<ImageView>(R.id.iv_purpose_edit)?.hide()
                requireView().findViewById<ImageView>(R.id.iv_date_status)?.hide()
                requireView().findViewById<ImageView>(R.id.iv_hour_status)?.hide()
                requireView().findViewById<ImageView>(R.id.iv_date_edit)?.hide()
                requireView().findViewById<ImageView>(R.id.iv_hour_edit)?.hide()

                requireView().findViewById<EditText>(R.id.et_comment)?.isEnabled = false

                requireView().findViewById<ImageButton>(R.id.bt_edit_email)?.hide()
                requireView().findViewById<ImageButton>(R.id.bt_edit_name)?.hide()
                requireView().findViewById<ImageButton>(R.id.bt_edit_phone)?.hide()

                requireView().findViewById<Button>(R.id.bt_confirm)?.hide()
                requireView().findViewById<Button>(R.id.bt_cancel)?.hide()

                requireView().findViewById<EditText>(R.id.et_email)?.setText(mAppointment.email)
                requireView().findViewById<EditText>(R.id.et_name)?.setText(mAppointment.name)
                requireView().findViewById<EditText>(R.id.et_phone)?.setText(mAppointment.phone)
                requireView().findViewById<EditText>(R.id.et_comment)?.setText(mAppointment.comment)

                selectedServiceItem = mAppointment.centerService
                requireView().findViewById<TextView>(R.id.tv_purpose_label)?.text =
                    Center.getServiceName(
                        requireContext(),
                        mAppointment.centerService
                    )
                requireView().findViewById<TextView>(R.id.tv_date_label)?.text =
                    Localization.getDateServerZone(mAppointment.startTimestamp)
                requireView().findViewById<TextView>(R.id.tv_hour_label)?.text = String.format(
                    "%s - %s",
                    Localization.getDateHoursMinutesServerZone(mAppointment.startTimestamp),
                    Localization.getDateHoursMinutesServerZone(mAppointment.finishTimestamp)
                )

                requireView().findViewById<TextView>(R.id.tv_hour_label)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_sp_select_hour)?.hide()
            }
        }

        // Each edit button toggles its field between editable and locked. isActivated marks an
        // editable field whose text fails validation; a locked field is greyed out and never
        // marked invalid.
        requireView().findViewById<ImageButton>(R.id.bt_edit_email)?.setOnClickListener {
            requireView().findViewById<EditText>(R.id.et_email)?.let {
                it.isEnabled = !it.isEnabled
                it.isActivated = !ValidateInput.email(it.text.toString()) && it.isEnabled
                it.setTextColor(
                    if (it.isEnabled)
                        it.context.getColor(R.color.blackText)
                    else it.context.getColor(R.color.gray)
                )
            }
            toggleConfirmButton()
        }

        // Re-validates on every text change so the invalid mark and the confirm button follow the
        // typed value.
        requireView().findViewById<EditText>(R.id.et_email)?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    it.isActivated = !ValidateInput.email(s.toString()) && it.isEnabled
                    toggleConfirmButton()
                }
            })
        }

        requireView().findViewById<ImageButton>(R.id.bt_edit_name)?.setOnClickListener {
            requireView().findViewById<EditText>(R.id.et_name)?.let {
                it.isEnabled = !it.isEnabled
                it.isActivated = !ValidateInput.humanName(it.text.toString()) && it.isEnabled
                it.setTextColor(
                    if (it.isEnabled)
                        it.context.getColor(R.color.blackText)
                    else it.context.getColor(R.color.gray)
                )
            }
            toggleConfirmButton()
        }

        requireView().findViewById<EditText>(R.id.et_name)?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    it.isActivated = !ValidateInput.humanName(s.toString()) && it.isEnabled
                    toggleConfirmButton()
                }
            })
        }

        requireView().findViewById<ImageButton>(R.id.bt_edit_phone)?.setOnClickListener {
            requireView().findViewById<EditText>(R.id.et_phone)?.let {
                it.isEnabled = !it.isEnabled
                it.isActivated = !ValidateInput.phone(it.text.toString()) && it.isEnabled
                it.setTextColor(
                    if (it.isEnabled)
                        it.context.getColor(R.color.blackText)
                    else it.context.getColor(R.color.gray)
                )
            }
            toggleConfirmButton()
        }

        requireView().findViewById<EditText>(R.id.et_phone)?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    it.isActivated = !ValidateInput.phone(s.toString()) && it.isEnabled
                    toggleConfirmButton()
                }
            })
        }

        // Asks for confirmation first; the delegate hears about the cancellation only after the
        // user agrees.
        requireView().findViewById<Button>(R.id.bt_cancel)?.setOnClickListener {
            StyledDialog(
                activity,
                3,
                {
                    delegate?.onAppointmentCanceled(mAppointment)
                },
                null,
                getString(R.string.cancel_appointment),
                getString(R.string.cancel_appointment_dialog_message),
                getString(R.string.yes_cancel),
                getString(R.string.no_continue)
            )
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            dismiss()
        }

        // Unlike the other lookups, this one is not null-safe: the layout must contain bt_confirm
        // or this line throws.
        requireView().findViewById<Button>(R.id.bt_confirm).setOnClickListener {
            when (mode) {
                // A new appointment takes its profile, center and contact fields from the inputs,
                // its service from getSelectedServiceItem, and its times from the chosen spinner
                // range. The loader then stays on until the host replies.
                MODE_NEW  -> {
                    mAppointment.let {
                        it.profileCode = App.currentProfile.code
                        it.center = mCenter

                        it.email =
                            requireView().findViewById<EditText>(R.id.et_email).text.toString()
                        it.name = requireView().findViewById<EditText>(R.id.et_name).text.toString()
                        it.phone =
                            requireView().findViewById<EditText>(R.id.et_phone).text.toString()
                        it.comment =
                            requireView().findViewById<EditText>(R.id.et_comment).text.toString()

                        it.centerService = getSelectedServiceItem()
                        it.startTimestamp = mSelectedHoursRange.lower
                        it.finishTimestamp = mSelectedHoursRange.upper
                    }

                    showLoader()

                    delegate?.onAppointmentCreated(mAppointment)
                }
                // An edit keeps the service. The start and finish stay unchanged when no new hour
                // was picked, because the selected range still holds (0, 0).
                MODE_EDIT -> {

                    mAppointment.let {
                        it.email =
                            requireView().findViewById<EditText>(R.id.et_email).text.toString()
                        it.name = requireView().findViewById<EditText>(R.id.et_name).text.toString()
                        it.phone =
                            requireView().findViewById<EditText>(R.id.et_phone).text.toString()
                        it.comment =
                            requireView().findViewById<EditText>(R.id.et_comment).text.toString()
                        it.startTimestamp = when (mSelectedHoursRange.lower.toInt()) {
                            0 -> it.startTimestamp
                            else    -> mSelectedHoursRange.lower
                        }
                        it.finishTimestamp = when (mSelectedHoursRange.upper.toInt()) {
                            0 -> it.finishTimestamp
                            else    -> mSelectedHoursRange.upper
                        }
                    }

                    showLoader()

                    delegate?.onAppointmentEdited(mAppointment)
                }
                else      -> {

                }
            }
        }

        // Tapping the purpose bar or its edit icon reopens the service grid.
        val onPanelDisplayListener = View.OnClickListener {
            updateStepUI(STEP_CHOOSE_PURPOSE)
        }

        requireView().findViewById<CardView>(R.id.cv_bar_purpose)?.setOnClickListener(
            onPanelDisplayListener
        )
        requireView().findViewById<ImageView>(R.id.iv_purpose_edit)?.setOnClickListener(
            onPanelDisplayListener
        )

        // In edit mode a fresh availability list is requested first, so onReceiveOpeningDays opens
        // the picker; otherwise the picker opens at once with the list already held.
        val onDateChange = View.OnClickListener {
            when(mode){
                MODE_EDIT -> {
                    mEditingHours = false
                    showLoader()
                    (activity as? ActivityCenters)?.requestOpeningDays(selectedServiceItem, mCenter)
                }
                else -> {
                    updateStepUI(STEP_CHOOSE_DATE)
                    showDatePicker()
                }
            }
        }
        requireView().findViewById<CardView>(R.id.cv_bar_date)?.setOnClickListener(onDateChange)
        requireView().findViewById<ImageView>(R.id.iv_date_edit)?.setOnClickListener(onDateChange)

        // Only edit mode reacts to the hour bar; the reply is sent to onReceiveOpeningDays, which
        // fills the spinner for highlightedCalendarDay without reopening the calendar.
        val onHourChange = View.OnClickListener {
            when(mode){
                MODE_EDIT -> {
                    mEditingHours = true
                    showLoader()
                    (activity as? ActivityCenters)?.requestOpeningDays(selectedServiceItem, mCenter)
                }
            }
        }
        requireView().findViewById<CardView>(R.id.cv_bar_hour)?.setOnClickListener(onHourChange)
        requireView().findViewById<ImageView>(R.id.iv_hour_edit)?.setOnClickListener(onHourChange)
    }

    /**
     * Shows the panel for the given step and sets each status icon. The icons are enabled for
     * every step before the current one, and all three are enabled at STEP_ALL_READY; values
     * outside the four steps change nothing.
     */
    private fun updateStepUI(step: Int) {
        when (step) {
            STEP_CHOOSE_PURPOSE  -> {
                requireView().findViewById<ImageView?>(R.id.iv_purpose_status)?.isEnabled = false

                requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_center_services)?.show()

                requireView().findViewById<ImageView?>(R.id.iv_date_status)?.isEnabled = false

                requireView().findViewById<LinearLayout>(R.id.ll_calendar_container)?.hide()

                requireView().findViewById<ImageView?>(R.id.iv_date_edit)?.hide()
                requireView().findViewById<ImageView?>(R.id.iv_hour_edit)?.hide()

                requireView().findViewById<ImageView?>(R.id.iv_purpose_edit)?.hide()

                requireView().findViewById<ImageView?>(R.id.iv_hour_status)?.isEnabled = false

                requireView().findViewById<TextView>(R.id.tv_hour_label)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_sp_select_hour)?.hide()

                // Contact details stay visible in edit mode when the user goes back to the purpose
                // step.
                if (mode == MODE_NEW)
                    requireView().findViewById<LinearLayout?>(R.id.ll_personal_data)?.visibility =
                        View.GONE
            }
            STEP_CHOOSE_DATE     -> {
                requireView().findViewById<ImageView>(R.id.iv_purpose_status)?.isEnabled = true

                requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.hide()

                requireView().findViewById<ImageView>(R.id.iv_date_status)?.isEnabled = false

                requireView().findViewById<LinearLayout>(R.id.ll_calendar_container)?.show()

                requireView().findViewById<ImageView>(R.id.iv_date_edit)?.hide()
                requireView().findViewById<ImageView>(R.id.iv_hour_edit)?.hide()

                // The purpose edit icon is offered only while booking; in edit mode the service
                // cannot change.
                if (mode == MODE_NEW)
                    requireView().findViewById<ImageView>(R.id.iv_purpose_edit)?.show()

                requireView().findViewById<ImageView?>(R.id.iv_hour_status)?.isEnabled = false

                requireView().findViewById<TextView>(R.id.tv_hour_label)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_sp_select_hour)?.hide()
            }
            STEP_CHOOSE_TIME -> {
                requireView().findViewById<ImageView>(R.id.iv_purpose_status)?.isEnabled = true

                requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.hide()

                requireView().findViewById<ImageView>(R.id.iv_date_status)?.isEnabled = true

                requireView().findViewById<LinearLayout>(R.id.ll_calendar_container)?.hide()

                requireView().findViewById<ImageView>(R.id.iv_date_edit)?.show()
                requireView().findViewById<ImageView>(R.id.iv_hour_edit)?.hide()

                requireView().findViewById<ImageView>(R.id.iv_hour_status)?.isEnabled = false

                requireView().findViewById<TextView>(R.id.tv_hour_label)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_sp_select_hour)?.show()

                // Reveals the contact fields and the confirm button once a day is chosen; these
                // lookups are not null-safe.
                requireView().findViewById<LinearLayout>(R.id.ll_personal_data).visibility = View.VISIBLE

                requireView().findViewById<Button>(R.id.bt_confirm).visibility = View.VISIBLE
            }
            STEP_ALL_READY   -> {
                requireView().findViewById<ImageView>(R.id.iv_purpose_status)?.isEnabled = true

                requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.hide()

                requireView().findViewById<ImageView>(R.id.iv_date_status)?.isEnabled = true

                requireView().findViewById<LinearLayout>(R.id.ll_calendar_container)?.hide()

                requireView().findViewById<ImageView>(R.id.iv_date_edit)?.show()
                requireView().findViewById<ImageView>(R.id.iv_hour_edit)?.show()

                requireView().findViewById<ImageView>(R.id.iv_hour_status)?.isEnabled = true

                requireView().findViewById<TextView>(R.id.tv_hour_label)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_sp_select_hour)?.show()
            }
        }
    }

    /**
     * This method presents each available services to the user that will click an item to
     * pick one and use it as the center appointment purpose
     */
    fun onReceiveAvailableServices(availableServices: List<String>) {
        // Hides the loader started in onViewCreated, then shows the services or skips ahead
        // depending on the appointment type.
        hideLoader()

        mAvailableServices = availableServices

        when (mNewAppointmentType) {
            // For type 4 the grid is built with the current choice preselected when one exists,
            // for example after returning to the purpose step. It is laid out in three vertical
            // columns.
            4 -> {
                if (selectedServiceItem.isNotEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.adapter =
                        CenterServicesRecyclerAdapter(
                            mAvailableServices,
                            listOf(selectedServiceItem),
                            CenterAppointmentDialogOnReceiveAvailableServices1(this)
                        )
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.adapter =
                        CenterServicesRecyclerAdapter(
                            mAvailableServices,
                            null,
                            CenterAppointmentDialogOnReceiveAvailableServices2(this)
                        )
                }
                requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.layoutManager =
                    GridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false)
            }
            else -> {
                // Maps types 9, 10 and 11 to the service keys "myopia_control", "glasses" and
                // "presbyopia"; other types leave the current choice as it is.
                when (mNewAppointmentType) {
                    9 -> {
                        selectedServiceItem = "myopia_control"
                    }
                    10 -> {
                        selectedServiceItem = "glasses"
                    }
                    11 -> {
                        selectedServiceItem = "presbyopia"
                    }
                }
                // Immediately display date for this kind of appointment
                if (availableServices.contains(selectedServiceItem)) {
                    // When the center offers the mapped service, the purpose card is hidden and
                    // opening days are requested directly; otherwise the grid is shown so the user
                    // can pick manually.
                    requireView().findViewById<LinearLayout>(R.id.ll_purpose_card).hide()
                    showLoader()
                    (activity as? ActivityCenters)?.requestOpeningDays(
                        selectedServiceItem,
                        mCenter
                    )
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.adapter =
                        CenterServicesRecyclerAdapter(
                            mAvailableServices,
                            null,
                            CenterAppointmentDialogOnReceiveAvailableServices3(this)
                        )
                    requireView().findViewById<RecyclerView>(R.id.rv_center_services)?.layoutManager =
                        GridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false)
                }
            }
        }
    }

    /**
     * Runs only when the tapped view is already in the selected state; any other tap returns
     * without changing anything.
     */
    internal fun onServiceItemClicked(serviceItemView: View) {
        if (!serviceItemView.isSelected) return
        // First, deselect all previously selected
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_center_services)?.let { rv ->
            for (i in 0 until rv.childCount){
                (rv.findViewHolderForAdapterPosition(i) as? CenterServicesRecyclerAdapter.ViewHolder)?.itemView?.isSelected =
                    false
            }
        }
        // The view's tag holds the service key; the label then shows that key's display name, and
        // the opening days for it are requested from the host.
        selectedServiceItem = serviceItemView.tag as String
        // Then, select this one only
        serviceItemView.isSelected = true
        requireView().findViewById<TextView?>(R.id.tv_purpose_label)?.text =
            Center.getServiceName(
                requireContext(),
                serviceItemView.tag as String
            )

        showLoader()

        // Proceed to next stage
        (activity as? ActivityCenters)?.requestOpeningDays(serviceItemView.tag as String, mCenter)
    }

    /**
     * A callback to notify when the current chosen service becomes available on a given
     * set of days
     */
    fun onReceiveOpeningDays(centerServiceAvailability: List<CenterServiceAvailability>) {

        // Stores the list first, because showDatePicker and updateOpeningHoursSpinner both read it
        // from the field.
        hideLoader()

        mCenterServiceAvailability = centerServiceAvailability

        // To this state, the user could retrieve into this function just to change hours
        if (mCenterServiceAvailability.isNotEmpty()) {
            // Three cases for a non-empty list. An hour edit jumps straight to the spinner for the
            // current day. A date edit opens the picker on the stored appointment day. A new
            // booking opens the picker on the first available date.
            if (mode == MODE_EDIT && mEditingHours) {

                updateOpeningHoursSpinner(highlightedCalendarDay)

                updateStepUI(STEP_CHOOSE_TIME)
            } else if (mode == MODE_EDIT) {

                updateStepUI(STEP_CHOOSE_DATE)

                showDatePicker()
            } else {
                // Show default date, app selects first available date at first
                highlightedCalendarDay = Calendar.getInstance().apply {
                    // Uses the default time zone, unlike the GMT calendars built elsewhere in this
                    // class.
                    timeInMillis = mCenterServiceAvailability.first().date
                }

                updateStepUI(STEP_CHOOSE_DATE)

                showDatePicker()
            }
        } else {
            // An empty list shows a failure toast and returns to the purpose step.
            Toast.makeText(
                activity as? ActivityCenters,
                getString(R.string.availability_service_failure),
                Toast.LENGTH_SHORT
            ).show()

            // Flush ui from services
            updateStepUI(STEP_CHOOSE_PURPOSE)
        }
    }

    /**
     * Builds a new picker on each call and removes the previous one from the child fragment
     * manager, so only one picker sits in the calendar container.
     */
    private fun showDatePicker() {

        if (this::mDatePicker.isInitialized) {
            childFragmentManager.beginTransaction().remove(mDatePicker).commit()
        }

        mDatePicker = DatePickerDialog.newInstance(
            this,
            highlightedCalendarDay.get(Calendar.YEAR),
            highlightedCalendarDay.get(Calendar.MONTH),
            highlightedCalendarDay.get(Calendar.DAY_OF_MONTH)
        )

        // Only days with availability can be chosen in the picker.
        mDatePicker.selectableDays =
            CenterServiceAvailability.getCalendarDays(mCenterServiceAvailability).toTypedArray()

        // If we don't have highlighted day, automatically pick first in set
        if (mDatePicker.selectableDays.contains(highlightedCalendarDay)) {
            mDatePicker.highlightedDays = arrayOf(highlightedCalendarDay)
        } else {
            mDatePicker.highlightedDays = arrayOf(mDatePicker.selectableDays.first())
        }

        mDatePicker.setTitle(getString(R.string.choose_appointment_date))
        // The picker closes after a pick and does not vibrate.
        mDatePicker.autoDismiss(true)
        mDatePicker.vibrate(false)

        val fragTransaction = childFragmentManager.beginTransaction()
        fragTransaction.add(R.id.fl_calendar_container, mDatePicker)
        fragTransaction.commit()
    }

    /**
     * Turns the picked year, month and day into a calendar at midnight GMT. clear() zeroes every
     * field, including the hour and minute, before the date is set, so picking day d of month m
     * yields 00:00 GMT of that day. That calendar fills the hour spinner and the date label before
     * it becomes the highlighted day.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        Calendar.getInstance().apply {
            clear()
            timeZone = TimeZone.getTimeZone("GMT+0")
            set(year, monthOfYear, dayOfMonth)

            // In this case we need to update the opening hours spinner based
            // on what we have selected here
            updateOpeningHoursSpinner(this)
            // Present selected day to user
            updateSelectedDayLabel(this)

            highlightedCalendarDay = this
        }

        updateStepUI(STEP_CHOOSE_TIME)
    }

    /**
     * Rebuilds the hour spinner for the given day. Each range becomes one entry keyed by its start
     * timestamp, with a label built from the GMT hours and minutes. For example, a range from 9:30
     * to 10:00 GMT passes 9, 30, 10 and 0 to the format string.
     */
    private fun updateOpeningHoursSpinner(calendar: Calendar) {

        if (mCenterServiceAvailability.isNotEmpty()) {
            // Now that we've a button to select hours, populate it with some data
            mOpeningHoursRanges =
                CenterServiceAvailability.getHourRanges(mCenterServiceAvailability, calendar.timeInMillis)

            val fields = mutableListOf<Field>()

            for (range in mOpeningHoursRanges) {

                val lower = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"))
                    .apply { timeInMillis = range.lower }
                val upper = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"))
                    .apply { timeInMillis = range.upper }

                fields.add(
                    Field(
                        range.lower,
                        getString(
                            R.string.format_opening_hours_range,
                            lower.get(Calendar.HOUR_OF_DAY),
                            lower.get(Calendar.MINUTE),
                            upper.get(Calendar.HOUR_OF_DAY),
                            upper.get(Calendar.MINUTE)
                        )
                    )
                )
            }

            openingHoursDropdownAdapter =
                DropdownMenuAdapter(
                    requireContext(),
                    R.layout.item_dropdown,
                    fields
                )

            requireView().findViewById<Spinner>(R.id.sp_select_hour)?.adapter =
                openingHoursDropdownAdapter

            requireView().findViewById<Spinner>(R.id.sp_select_hour)?.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {

                        // The position indexes mOpeningHoursRanges directly, which relies on the
                        // fields having been added in that list's order.
                        mSelectedHoursRange = mOpeningHoursRanges[position]

                        // The first selection event only stores the range. Later ones reveal the
                        // contact fields, re-check the confirm button and move to the ready step.
                        if (firstTime){
                            firstTime = false
                        } else {
                            // Enable other fields for user to fill up
                            requireView().findViewById<LinearLayout>(R.id.ll_personal_data)?.show()

                            toggleConfirmButton()

                            updateStepUI(STEP_ALL_READY)
                        }
                    }

                    // Losing the selection returns the dialog to the time step.
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        updateStepUI(STEP_CHOOSE_TIME)
                    }
                }

            requireView().findViewById<Spinner>(R.id.sp_select_hour)?.show()
        } else {
            // With no availability held, a failure toast is shown and the spinner keeps its
            // previous entries.
            Toast.makeText(
                activity as? ActivityCenters,
                getString(R.string.availability_service_failure),
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Formats the day in the server zone, matching the GMT midnight calendar built in onDateSet.
     */
    private fun updateSelectedDayLabel(calendar: Calendar) {
        requireView().findViewById<TextView?>(R.id.tv_date_label)?.text =
            Localization.getDateDayMonthYearServerZone(calendar.timeInMillis)
    }

    /**
     * Returns the tag of the first selected service view found among positions 0 to childCount -
     * 1, falling back to selectedServiceItem. It returns an empty string when neither has a value.
     */
    private fun getSelectedServiceItem(): String {
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_center_services)?.let { rv ->
            for (i in 0 until rv.childCount){
                with((rv.findViewHolderForAdapterPosition(i) as? CenterServicesRecyclerAdapter.ViewHolder)?.itemView){
                    if (this?.isSelected == true){
                        return this.tag as String
                    }
                }
            }
        }
        return if (selectedServiceItem.isNotEmpty()) selectedServiceItem
        else String.empty()
    }

    /**
     * Shows the center details with a confirmation message and closes this dialog
     */
    fun onAppointmentSuccess(appointment: Appointment, justCreated: Boolean = true) {

        // Read in GMT so the date and time in the message match the server-zone formatting used
        // everywhere else.
        val dateTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"))
            .apply { timeInMillis = appointment.startTimestamp }

        (activity as? ActivityCenters)?.showCenterDetailsDialog(
            appointment.center,
            Bundle().apply {
                // Hands the center and a bundle to the host's details dialog. The bundle holds the
                // mode key, a created or edited title chosen by justCreated, and the thank-you
                // text joined by a blank line to the confirmation naming the center, the day and
                // the start time.
                putInt(
                    "argMode",
                    1
                )
                putString(
                    "argTitle",
                    if (justCreated)
                        getString(R.string.appointment_create_success_title)
                    else
                        getString(R.string.appointment_edit_success_title)
                )
                putString(
                    "argMessage",
                    String.format(
                        "%s\n\n%s",
                        getString(R.string.appointment_confirmation_thankyou),
                        getString(
                            R.string.appointment_confirmation_text,
                            appointment.center.getNiceName(),
                            Localization.getDateDayMonthYearServerZone(dateTime.timeInMillis),
                            Localization.getDateHoursMinutesServerZone(dateTime.timeInMillis)
                        )
                    )
                )
            }
        )

        // Dismiss center appointment dialog
        dismiss()
    }

    /**
     * Host callback for when the chosen service has no hours: it shows a toast, returns to the
     * purpose step and stops the loader.
     */
    fun onNoAvailableHoursForService() {
        // Flush ui from services
        context?.let {
            Toast.makeText(it, it.getString(R.string.availability_service_failure), Toast.LENGTH_LONG).show()
        }

        updateStepUI(STEP_CHOOSE_PURPOSE)

        hideLoader()
    }

    /**
     * Callbacks the host activity must implement; the confirm button calls onAppointmentCreated or
     * onAppointmentEdited, and the cancel confirmation calls onAppointmentCanceled.
     */
    interface CenterAppointmentInterface {
        fun onAppointmentCreated(appointment: Appointment)
        fun onAppointmentEdited(appointment: Appointment)
        fun onAppointmentRouteSelected(center: Center)
        fun onAppointmentCanceled(appointment: Appointment)
    }

    /**
     * Attaching to a context that does not implement CenterAppointmentInterface throws a
     * ClassCastException naming the activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            delegate = context as CenterAppointmentDialog.CenterAppointmentInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement CenterAppointmentInterface")
        }
    }

    /**
     * Shows the confirm button's loader while a request to the host is pending; callers pair it
     * with hideLoader when the reply arrives.
     */
    fun showLoader() {
        requireView().findViewById<Button>(R.id.bt_confirm)?.showLoader()
    }

    /**
     * Also re-checks the confirm button, so after loading it reflects the current inputs.
     */
    fun hideLoader() {
        requireView().findViewById<Button>(R.id.bt_confirm)?.hideLoader()

        toggleConfirmButton()
    }

    /**
     * Recomputes whether confirm is enabled. Edit mode needs a non-empty email and name, a service
     * from the grid or the appointment, and a spinner selection or a non-zero stored start. Other
     * modes need each contact field to be locked or valid, plus a service and a spinner selection.
     */
    fun toggleConfirmButton() {
        when(mode){
            MODE_EDIT -> {
                requireView().findViewById<Button>(R.id.bt_confirm)?.let {
                    it.isEnabled = (requireView().findViewById<EditText>(R.id.et_email).text.isNotEmpty() &&
                                   requireView().findViewById<EditText>(R.id.et_name).text.isNotEmpty() &&
                                   requireView().findViewById<EditText>(R.id.et_name).text.isNotEmpty() &&
                                   (getSelectedServiceItem().isNotEmpty() || mAppointment.centerService.isNotEmpty()) &&
                                    (requireView().findViewById<Spinner>(R.id.sp_select_hour).selectedItem != null || mAppointment.startTimestamp.toInt() != 0))
                }
            }
            else -> {
                // A field passes when it is locked or free of the invalid mark; for example, an
                // unlocked email field holding invalid text is activated and keeps the button
                // disabled.
                requireView().findViewById<Button>(R.id.bt_confirm)?.let {
                    val inputEmail = requireView().findViewById<EditText>(R.id.et_email)
                    val inputName = requireView().findViewById<EditText>(R.id.et_name)
                    val inputPhone = requireView().findViewById<EditText>(R.id.et_phone)

                    it.isEnabled = inputEmail?.let {
                        (!it.isEnabled || (it.isEnabled && !it.isActivated))
                    } == true && inputName?.let {
                        (!it.isEnabled || (it.isEnabled && !it.isActivated))
                    } == true && inputPhone?.let {
                        (!it.isEnabled || (it.isEnabled && !it.isActivated))
                    } == true && (getSelectedServiceItem().isNotEmpty() &&
                                (requireView().findViewById<Spinner>(R.id.sp_select_hour).selectedItem != null))
                }
            }
        }
    }
}
