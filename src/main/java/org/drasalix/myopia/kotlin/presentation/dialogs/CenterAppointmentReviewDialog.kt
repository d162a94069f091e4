/*
 * Shows a dialog where the user says whether they attended an appointment at a center and, if they
 * did, gives a one-to-five star rating and a comment. newInstance packs the center, appointment
 * and starting rating into the fragment arguments, and onCreate unpacks them into fields, using
 * empty models when they are missing. onViewCreated fills the header, wires the attendance switch
 * and the stars, and on confirm builds an AppointmentReview and passes it to the host through the
 * interface captured in onAttach. The host must then call onReviewSubmissionResult, which stops
 * the loader and either closes the dialog or keeps it open after an error toast.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.AppointmentReview
import org.drasalix.myopia.kotlin.domain.models.Center
import android.content.Context

class CenterAppointmentReviewDialog : DialogFragment() {
    /**
     * Set in onAttach from the host context, which must implement the interface, so it is non-null
     * once the fragment is attached.
     */
    private var delegate: CenterAppointmentReviewInterface? = null

    private lateinit var mCenter: Center
    private lateinit var mAppointment: Appointment
    /**
     * Shared by the star display, the confirm-button rule and the submitted review; 0 means no
     * star chosen, and taps only ever set 1 to 5.
     */
    private var rating: Int = 0

    companion object {
        const val ARG_TAG: String = "centerAppointmentReviewDialog"
        const val ARG_RATING: String = "argRating"

        private const val ARG_CENTER: String = "argCenter"
        private const val ARG_APPOINTMENT: String = "argAppointment"

        /**
         * The defaults are evaluated at each call, so the center is looked up when the dialog is
         * built. Because rating has no default, a call that leaves out center or appointment must
         * pass rating by name.
         */
        fun newInstance(center: Center = App.getMostRecentlyConnectedCenter(),
                        appointment: Appointment = Appointment.empty(),
                        rating: Int): CenterAppointmentReviewDialog {
            val fragment = CenterAppointmentReviewDialog()
            val args = Bundle()
            args.putParcelable(ARG_CENTER, center)
            args.putParcelable(ARG_APPOINTMENT, appointment)
            args.putInt(ARG_RATING, rating)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When arguments are null or lack a key, these fall back to empty models; getInt likewise
        // yields 0 for a missing rating.
        mCenter = arguments?.getParcelable(ARG_CENTER) ?: Center.empty()
        mAppointment = arguments?.getParcelable(ARG_APPOINTMENT) ?: Appointment.empty()
        rating = arguments?.getInt(ARG_RATING) ?: 0

        // DialogFragment reads its style when it creates the dialog, so setStyle has to run here
        // in onCreate, before that happens.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.dialog_center_appointment_review, container, false)
        // Clears the window background so only the inflated layout's own background shows; the
        // safe call skips this when there is no dialog.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // logo
        requireView().findViewById<UserAvatar>(R.id.ua_logo)?.setCenterLogo(requireContext(), mCenter)
        // center's name
        requireView().findViewById<TextView>(R.id.tv_center_name)?.text = mCenter.getNiceName()
        // appointment's purpose
        requireView().findViewById<TextView>(R.id.tv_appointment_purpose)?.text = Center.getServiceName(requireContext(), mAppointment.centerService)

        // Starts in the attended state. isChecked is set before the listener below is attached, so
        // that listener does not fire for this initial value. toggleConfirmButton runs afterwards
        // so the button reflects the incoming rating.
        toggleStars(true)
        requireView().findViewById<EditText>(R.id.et_comment)?.isEnabled = true
        requireView().findViewById<SwitchCompat>(R.id.sw_appointment_status)?.isChecked = true
        toggleConfirmButton()

        // Turning the switch off disables the stars and the comment but keeps rating, which is
        // still sent on confirm. The button then becomes enabled whatever the rating is.
        requireView().findViewById<SwitchCompat>(R.id.sw_appointment_status)?.setOnCheckedChangeListener { _, isChecked ->
            toggleStars(isChecked)
            requireView().findViewById<EditText>(R.id.et_comment)?.isEnabled = isChecked
            toggleConfirmButton()
        }

        // rating
        activateStars(rating)
        // Each star handler does nothing while that star is disabled, that is, while the switch is
        // off. Otherwise, tapping star 3 sets rating to 3, lights stars 1 to 3 and enables
        // confirm.
        requireView().findViewById<ImageView>(R.id.iv_star_1)?.setOnClickListener {
            if (it.isEnabled) {
                rating = 1
                activateStars(rating)
                toggleConfirmButton()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_star_2)?.setOnClickListener {
            if (it.isEnabled) {
                rating = 2
                activateStars(rating)
                toggleConfirmButton()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_star_3)?.setOnClickListener {
            if (it.isEnabled) {
                rating = 3
                activateStars(rating)
                toggleConfirmButton()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_star_4)?.setOnClickListener {
            if (it.isEnabled) {
                rating = 4
                activateStars(rating)
                toggleConfirmButton()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_star_5)?.setOnClickListener {
            if (it.isEnabled) {
                rating = 5
                activateStars(rating)
                toggleConfirmButton()
            }
        }

        // Closes without calling the delegate, so nothing is submitted.
        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            dismiss()
        }
        // The loader stays on and the dialog stays open until the host reports back through
        // onReviewSubmissionResult. attended falls back to false if the switch cannot be found.
        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
            showLoader()

            val review = AppointmentReview(requireView().findViewById<EditText>(R.id.et_comment)?.text.toString(), rating)
            delegate?.onReviewSubmitted(appointmentCode = mAppointment.code,
                    attended = requireView().findViewById<SwitchCompat>(R.id.sw_appointment_status)?.isChecked ?: false, review = review)
        }
    }

    fun showLoader() {
        requireView().findViewById<Button>(R.id.bt_confirm)?.showLoader()
    }

    fun hideLoader() {
        requireView().findViewById<Button>(R.id.bt_confirm)?.hideLoader()
    }

    /**
     * success shows a toast and dismisses. Failure hides the loader, shows an error toast and
     * leaves the dialog open so confirm can be pressed again.
     */
    fun onReviewSubmissionResult(success: Boolean) {
        hideLoader()
        if (success) {
            Toast.makeText(requireContext(), getString(R.string.rating_submit_success), Toast.LENGTH_LONG).show()
            dismiss()
        } else Toast.makeText(requireContext(), getString(R.string.rating_submit_error), Toast.LENGTH_LONG).show()
    }

    /**
     * Changes only whether the stars accept taps; which stars are lit is left as it was.
     */
    private fun toggleStars(switch: Boolean) {
        requireView().findViewById<ImageView>(R.id.iv_star_1)?.isEnabled = switch
        requireView().findViewById<ImageView>(R.id.iv_star_2)?.isEnabled = switch
        requireView().findViewById<ImageView>(R.id.iv_star_3)?.isEnabled = switch
        requireView().findViewById<ImageView>(R.id.iv_star_4)?.isEnabled = switch
        requireView().findViewById<ImageView>(R.id.iv_star_5)?.isEnabled = switch
    }

    /**
     * Clears all five stars, then lights the first nb. For example, nb 2 lights stars 1 and 2 and
     * leaves 3 to 5 off. 0 or any value outside 1 to 5 leaves every star off.
     */
    private fun activateStars(nb: Int) {
        // Reset.
        requireView().findViewById<ImageView>(R.id.iv_star_1).isActivated = false
        requireView().findViewById<ImageView>(R.id.iv_star_2).isActivated = false
        requireView().findViewById<ImageView>(R.id.iv_star_3).isActivated = false
        requireView().findViewById<ImageView>(R.id.iv_star_4).isActivated = false
        requireView().findViewById<ImageView>(R.id.iv_star_5).isActivated = false

        when (nb) {
            1 -> {
                requireView().findViewById<ImageView>(R.id.iv_star_1).isActivated = true
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.iv_star_1).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_2).isActivated = true
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.iv_star_1).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_2).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_3).isActivated = true
            }
            4 -> {
                requireView().findViewById<ImageView>(R.id.iv_star_1).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_2).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_3).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_4).isActivated = true
            }
            5 -> {
                requireView().findViewById<ImageView>(R.id.iv_star_1).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_2).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_3).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_4).isActivated = true
                requireView().findViewById<ImageView>(R.id.iv_star_5).isActivated = true
            }
        }
    }

    /**
     * A missing switch reads as null, and null != false counts as attended. The button is
     * therefore enabled when not attended or when rating is above 0, so attended with rating 0
     * disables it.
     */
    private fun toggleConfirmButton() {
        requireView().findViewById<Button>(R.id.bt_confirm)?.also {button ->
            val attended = requireView().findViewById<SwitchCompat>(R.id.sw_appointment_status)?.isChecked != false

            // A missed appointment can be confirmed without a rating.
            button.isEnabled = !attended || rating > 0
        }
    }

    /**
     * Implemented by the host activity; review is declared nullable, but this dialog always passes
     * a built review.
     */
    interface CenterAppointmentReviewInterface {
        fun onReviewSubmitted(appointmentCode: Int, attended: Boolean, review: AppointmentReview?)
    }

    /**
     * Only the attaching context is checked, not a parent fragment. A host that does not implement
     * the interface makes attachment fail with a ClassCastException that names the activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Instantiate the CenterAppointmentReviewInterface so we can send events to the host
            delegate = context as CenterAppointmentReviewInterface
        } catch (e: ClassCastException) {
            // The host doesn't implement the interface, throw exception
            throw ClassCastException(activity.toString() + " must implement CenterAppointmentReviewInterface")
        }
    }
}
