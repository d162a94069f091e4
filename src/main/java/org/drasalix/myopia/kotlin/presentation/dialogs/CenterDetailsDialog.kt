/*
 * Shows a dialog with a center's logo, name, address and route link, and lets the user connect to
 * the center, disconnect from it, or act on it. The host activity must implement
 * CenterActionInterface; each button hands the current center back to it. onCreate reads the
 * center and display options from the fragment arguments, and configureUI builds the view from
 * them once it exists. After a connect or disconnect request, the host reports the result through
 * onCenterConnectedOrDisconnected, which either rebuilds the view or dismisses the dialog. A terms
 * list with switches gates the connect button until every term is checked.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.bounce
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.presentation.adapters.TermsRecyclerAdapter

class CenterDetailsDialog : DialogFragment() {

    companion object {
        const val ARG_TAG = "centerDetailsDialog"
        const val ARG_CENTER = "argCenter"
        const val ARG_MODE = "argMode"
        const val ARG_TITLE = "argTitle"
        const val ARG_MESSAGE = "argMessage"
        const val MODE_DEFAULT = 0
        const val MODE_APPOINTMENT_SUCCESS = 1

        /**
         * The center is always stored; mode, title and message are copied only when args is
         * non-null. Bundle.getInt returns 0 for a missing key, so any non-null args without a mode
         * still stores MODE_DEFAULT. Missing strings come back null and are skipped by let.
         */
        fun newInstance(center: Center, args: Bundle? = null): CenterDetailsDialog {
            return CenterDetailsDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CENTER, center)
                }
                args?.getInt(ARG_MODE)?.let { arguments?.putInt(ARG_MODE, it) }
                args?.getString(ARG_TITLE)?.let { arguments?.putString(ARG_TITLE, it) }
                args?.getString(ARG_MESSAGE)?.let { arguments?.putString(ARG_MESSAGE, it) }
            }
        }
    }

    /**
     * Set in onAttach from the host context; every user action and connect request is routed
     * through it.
     */
    private var delegate: CenterActionInterface? = null

    //region Good to know
    private lateinit var mCenter: Center
    private var mode: Int = MODE_DEFAULT
    private var title: String = String.empty()
    private var message: String = String.empty()
    /**
     * Arms the two-press disconnect: the first press sets it, the second sends the request and
     * clears it.
     */
    private var disconnectClickedOnce: Boolean = false
    /**
     * Running count of checked term switches, raised and lowered by onClickSwitch and compared
     * with the term count to enable the confirm button.
     */
    private var termSwitchesChecked: Int = 0
    /**
     * Replaced by the center's own terms in configureUI when the center has any, otherwise keeps
     * its initial value.
     */
    private var termsFinalities: Terms = Terms.empty()
    private lateinit var mAdapterTerms: TermsRecyclerAdapter
    //endregion

    //region Override Functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to Center.empty() when no parcel was passed, so mCenter is set before any
        // view code reads it.
        mCenter = arguments?.getParcelable(ARG_CENTER) ?: Center.empty()
        mCenter.updateConnectedWUser()

        // A missing mode also reads as 0, which is MODE_DEFAULT.
        mode = arguments?.getInt(ARG_MODE) ?: MODE_DEFAULT
        title = arguments?.getString(ARG_TITLE) ?: String.empty()
        message = arguments?.getString(ARG_MESSAGE) ?: String.empty()

        // Style 0 is DialogFragment.STYLE_NORMAL; only the theme is changed.
        setStyle(0, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_center_details, container, false)
        // The window draws nothing behind the inflated layout, so the layout's own background,
        // such as the success drawable, is what shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureUI()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the host does not implement the interface, so the dialog fails at attach time
        // instead of on a later click.
        delegate = try {
            context as CenterActionInterface?
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement CenterActionInterface")
        }
    }

    override fun onPause() {
        // Clears any pending spinner and restores button tints before the dialog leaves the
        // foreground.
        hideLoader()
        super.onPause()
    }
    //endregion

    //region Methods
    fun onCenterConnectedOrDisconnected(center: Center) {
        // Called by the host once a connect or disconnect request finishes. A connected center
        // rebuilds the view in its connected form; a disconnected one closes the dialog.
        mCenter = center
        hideLoader()
        if (mCenter.isConnectedWithUser) {
            configureUI()
        } else
            dismiss()
    }

    /**
     * Needs the view to exist, so it runs from onViewCreated or later. Common fields are filled
     * first, then the when on mode picks the default layout or the appointment-success layout.
     */
    private fun configureUI() {
        hideLoader()
        if (::mCenter.isInitialized) {
            requireView().findViewById<UserAvatar>(R.id.ua_center_logo)?.setCenterLogo(context, mCenter, App.lastKnownLocation)
            requireView().findViewById<TextView>(R.id.tv_center_name)?.text = mCenter.getNiceName()
            if (mCenter.getAddressWithCity().isEmpty()) {
                requireView().findViewById<TextView>(R.id.tv_center_address)?.hide()
            } else {
                requireView().findViewById<TextView>(R.id.tv_center_address)?.text = mCenter.getAddressWithCity()
            }

            // The route link is offered only for centers that support a location; otherwise it is
            // hidden.
            if (mCenter.supportsLocation()) {
                requireView().findViewById<TextView>(R.id.tv_show_route)?.setOnClickListener { delegate?.onRouteSelected(mCenter) }
            } else {
                requireView().findViewById<TextView>(R.id.tv_show_route)?.hide()
            }

            when(mode) {
                MODE_DEFAULT -> {
                    requireView().findViewById<TextView>(R.id.tv_extra_message)?.hide()

                    if (mCenter.phone.isEmpty())
                        requireView().findViewById<LinearLayout>(R.id.ll_call)?.hide()

                    if (mCenter.getType() == 2)
                        requireView().findViewById<ImageButton>(R.id.ib_appointment).hide()

                    // Connected centers get tinted action buttons and a disconnect button.
                    // Otherwise the terms list and a connect button are shown, and the action
                    // buttons only show a toast.
                    if (mCenter.isConnectedWithUser) {
                        enableButton(requireView().findViewById(R.id.ib_appointment), true)
                        enableButton(requireView().findViewById(R.id.ib_message), true)
                        enableButton(requireView().findViewById(R.id.ib_call), true)

                        requireView().findViewById<TextView>(R.id.tv_center_connection_phrase)?.hide()
                        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.hide()
                        requireView().findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.connected).capitalize(Localization.gcl())
                        requireView().findViewById<TextView>(R.id.tv_title)?.show()

                        requireView().findViewById<Button>(R.id.bt_confirm)?.setType(30)
                        requireView().findViewById<Button>(R.id.bt_confirm)?.setText(getString(R.string.disconnect_from_center))
                        // Disconnecting needs a second press to confirm
                        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
                            if (disconnectClickedOnce) {
                                disconnectClickedOnce = false
                                showLoader()
                                delegate?.onDisconnectRequest(mCenter)
                            } else {
                                disconnectClickedOnce = true
                                Toast.makeText(requireContext(), getString(R.string.press_again_to_confirm), Toast.LENGTH_LONG).show()
                            }
                        }

                        // Draws attention to the appointment button once the user is connected.
                        requireView().findViewById<LinearLayout>(R.id.ll_appointment)?.bounce(resources.displayMetrics, -1, 750)

                        requireView().findViewById<ImageButton>(R.id.ib_appointment).setOnClickListener {
                            delegate?.onNewAppointmentSelected(mCenter)
                        }
                        requireView().findViewById<ImageButton>(R.id.ib_call)?.setOnClickListener { delegate?.onCallSelected(mCenter) }
                        requireView().findViewById<ImageButton>(R.id.ib_message)?.setOnClickListener { delegate?.onChatSelected(mCenter) }
                    } else {
                        if (mCenter.terms != null)
                            // Only the center's terms are wrapped; the finalities list is empty,
                            // so every row maps to a term.
                            termsFinalities = Terms(mCenter.terms!!, emptyList())
                        if (!termsFinalities.isEmpty()) this.inflateTerms(termsFinalities)
                        // With 2 terms and no switches checked, 0 != 2 keeps connect disabled
                        // until both are checked.
                        this.shouldEnableAcceptButton()

                        // INVISIBLE rather than hidden, so the title keeps its space in the
                        // layout.
                        requireView().findViewById<TextView>(R.id.tv_title)?.visibility = View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.tv_center_connection_phrase)?.show()

                        enableButton(requireView().findViewById(R.id.ib_appointment), false)
                        enableButton(requireView().findViewById(R.id.ib_call), false)
                        enableButton(requireView().findViewById(R.id.ib_message), false)
                        requireView().findViewById<Button>(R.id.bt_confirm)?.setType(29)
                        requireView().findViewById<Button>(R.id.bt_confirm)?.setText(getString(R.string.connect_with_center))
                        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
                            // The spinner stays until onCenterConnectedOrDisconnected or onPause
                            // calls hideLoader.
                            showLoader()
                            delegate?.onConnectRequest(mCenter)
                        }
                        // One shared listener, so all three action buttons give the same hint
                        // while the user is not connected.
                        val connectWithCenterFirst = View.OnClickListener {
                            Toast.makeText(context, getString(R.string.connect_with_center_first), Toast.LENGTH_LONG).show()
                        }
                        requireView().findViewById<ImageButton>(R.id.ib_appointment)?.setOnClickListener(connectWithCenterFirst)
                        requireView().findViewById<ImageButton>(R.id.ib_call)?.setOnClickListener(connectWithCenterFirst)
                        requireView().findViewById<ImageButton>(R.id.ib_message)?.setOnClickListener(connectWithCenterFirst)
                    }
                }
                // This mode ignores connection state and shows the caller's title and message,
                // with a single button that closes the dialog.
                MODE_APPOINTMENT_SUCCESS -> {
                    requireView().findViewById<TextView>(R.id.tv_title).text = title //set custom title
                    requireView().findViewById<TextView>(R.id.tv_title).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null) //remove top icon
                    requireView().findViewById<TextView>(R.id.tv_extra_message)?.show() //show extra message
                    requireView().findViewById<TextView>(R.id.tv_extra_message)?.text = message //set message

                    requireView().findViewById<LinearLayout>(R.id.ll_dialog_container)?.background = ResourcesCompat.getDrawable(resources, R.drawable.bg_dialog_success, null) //success background
                    requireView().findViewById<LinearLayout>(R.id.ll_buttons_container)?.hide() //no buttons on linear layout
                    requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.hide() //hide center terms
                    requireView().findViewById<TextView>(R.id.tv_center_connection_phrase)?.hide() //hide connection phrase
                    requireView().findViewById<Button>(R.id.bt_confirm)?.setType(1) //set custom button type
                    requireView().findViewById<Button>(R.id.bt_confirm)?.setText(getString(R.string.got_it)) //set custom text
                    requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener { dismiss() } //dismiss
                }
            }

            // The close button dismisses the dialog in every mode.
            requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener { dismiss() }
        }
    }

    private fun inflateTerms(terms: Terms) {
        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.show()
        // Row taps go to onClickTerm and switch toggles to onClickSwitch, which updates the
        // checked count.
        mAdapterTerms = TermsRecyclerAdapter(terms, { t: Terms, i: Int -> onClickTerm(t, i) }, { b: Boolean -> onClickSwitch(b) })
        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.adapter = mAdapterTerms
        requireView().findViewById<RecyclerView>(R.id.rcv_center_terms)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Rows below terms.terms.size open a term; later rows open a finality at position -
     * terms.size. For example, with 3 terms, position 1 opens terms[1], position 3 opens
     * finalities[0] and position 4 opens finalities[1].
     */
    internal fun onClickTerm(terms: Terms, position: Int) {
        val dialog =
            if (position < terms.terms.size)
                // The name and text are force-unwrapped, so a term without a name or terms text
                // throws NullPointerException here.
                LongTextDialog.newInstance(terms.terms[position].name!!, terms.terms[position].terms!!)
            else
                LongTextDialog.newInstance(terms.finalities[position - terms.terms.size].name!!, terms.finalities[position - terms.terms.size].text!!)

        // The child fragment manager ties the text dialog's lifetime to this dialog.
        dialog.show(childFragmentManager, "longTextDialog")
    }

    internal fun onClickSwitch(isChecked: Boolean) {
        if (isChecked)
            termSwitchesChecked++
        else
            termSwitchesChecked--

        shouldEnableAcceptButton()
    }

    private fun shouldEnableAcceptButton() {
        // Enabled only when the checked count equals the number of terms; with no terms, both are
        // 0 and the button is enabled.
        requireView().findViewById<Button>(R.id.bt_confirm)?.isEnabled = termSwitchesChecked == termsFinalities.terms.size
    }

    private fun showLoader() {
        // The three action buttons are grayed and the confirm button shows its loader while a
        // request is pending.
        enableButton(requireView().findViewById<ImageButton>(R.id.ib_appointment), false)
        enableButton(requireView().findViewById<ImageButton>(R.id.ib_call), false)
        enableButton(requireView().findViewById<ImageButton>(R.id.ib_message), false)
        requireView().findViewById<Button>(R.id.bt_confirm)?.showLoader()
    }

    private fun hideLoader() {
        // Restores tints to match the current connection state, so this also serves as a refresh
        // after mCenter changes.
        enableButton(requireView().findViewById<ImageButton>(R.id.ib_appointment), mCenter.isConnectedWithUser)
        enableButton(requireView().findViewById<ImageButton>(R.id.ib_call), mCenter.isConnectedWithUser)
        enableButton(requireView().findViewById<ImageButton>(R.id.ib_message), mCenter.isConnectedWithUser)
        requireView().findViewById<Button>(R.id.bt_confirm)?.hideLoader()
    }

    private fun enableButton(button: ImageButton?, enable: Boolean) {
        // Only the tint changes, primary when enabled and gray otherwise; the button's enabled
        // state and click listener are left as they are.
        button?.let {
            if (enable)
                it.setColorFilter(resources.getColor(R.color.primary, null))
            else
                it.setColorFilter(resources.getColor(R.color.gray, null))
        }
    }
    //endregion

    interface CenterActionInterface {
        /**
         * Each callback receives the dialog's current mCenter. onConnectRequest and
         * onDisconnectRequest leave the confirm button loading until the host calls
         * onCenterConnectedOrDisconnected.
         */
        fun onNewAppointmentSelected(center: Center)
        fun onCallSelected(center: Center)
        fun onChatSelected(center: Center)
        fun onConnectRequest(center: Center)
        fun onDisconnectRequest(center: Center)
        fun onRouteSelected(center: Center)
    }
}
