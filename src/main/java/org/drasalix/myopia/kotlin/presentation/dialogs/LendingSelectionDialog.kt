/*
 * Lets the user pick a lending duration in minutes and reports it to the host. The duration comes
 * either from a 24-hour TimePicker, read as hours and minutes, or from three preset buttons that
 * set the picker to 15, 60 or 180 minutes. The profile arrives in the arguments that newInstance
 * builds, and onCreate reads it so the avatar can be filled once the view exists. onAttach
 * requires the host context to implement SelectLendingInterface, because confirming sends the
 * total minutes through that delegate before the dialog is dismissed.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.kotlin.core.extensions.bounceOnce
import org.drasalix.myopia.kotlin.domain.models.Profile
import kotlin.math.floor
import kotlin.math.max

class LendingSelectionDialog : DialogFragment() {

    /**
     * Set from the host context in onAttach and null before that; the confirm handler reaches it
     * only through a safe call.
     */
    private var delegate: SelectLendingInterface? = null
    private lateinit var profile: Profile

    /**
     * Receives the chosen duration as total minutes, never below LEND_DEVICE_TIME_FIRST.
     */
    interface SelectLendingInterface {
        fun onTimeOptionChosen(minutes: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there are no arguments or no stored profile, this falls back to Profile.empty(), so
        // the lateinit field is set before onViewCreated reads it.
        profile = arguments?.getParcelable(ARG_PROFILE) ?: Profile.empty()
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        dialog?.window?.also { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return inflater.inflate(R.layout.dialog_select_lending, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The avatar is loaded only when the profile image is non-null and non-empty; otherwise it
        // keeps what the layout defines.
        profile.image?.also {
            if (it.isNotEmpty()) {
                view.findViewById<UserAvatar>(R.id.ua_avatar)?.also { userAvatar ->
                    userAvatar.setImageFromString(context, profile.image)
                }
            }
        }
        view.findViewById<TimePicker>(R.id.tp_time)?.also { timePicker ->
            timePicker.setIs24HourView(true)
            timePicker.resources.apply {
                // The picker starts at 60 minutes: hour floor(60.0 / 60) = 1 and minute 60 % 60 =
                // 0, which is 1:00.
                timePicker.hour = floor(60.0 / 60).toInt()
                timePicker.minute = 60 % 60
            }
        }

        // Each preset label is the time_format_MM resource filled with that button's minute count.
        view.findViewById<Button>(R.id.bt_first_time)?.also{
            it.text = String.format(getString(R.string.time_format_MM, LEND_DEVICE_TIME_FIRST))
        }
        view.findViewById<Button>(R.id.bt_second_time)?.also{
            it.text = String.format(getString(R.string.time_format_MM, LEND_DEVICE_TIME_SECOND))
        }
        view.findViewById<Button>(R.id.bt_third_time)?.also{
            it.text = String.format(getString(R.string.time_format_MM, LEND_DEVICE_TIME_THIRD))
        }

        // Each preset splits its minutes into hours and minutes, so 15 gives hour floor(15 / 60.0)
        // = 0 and minute 15, and 180 gives 3:00; the bounce marks the change.
        view.findViewById<Button>(R.id.bt_first_time)?.also {
            it.setOnClickListener {
                view.findViewById<TimePicker>(R.id.tp_time)?.also { timePicker ->
                    timePicker.bounceOnce(timePicker.resources.displayMetrics)
                    timePicker.resources.apply {
                        timePicker.hour = floor(LEND_DEVICE_TIME_FIRST / 60.0).toInt()
                        timePicker.minute = LEND_DEVICE_TIME_FIRST % 60
                    }
                }
            }
        }
        view.findViewById<Button>(R.id.bt_second_time)?.also {
            it.setOnClickListener {
                view.findViewById<TimePicker>(R.id.tp_time)?.also { timePicker ->
                    timePicker.bounceOnce(timePicker.resources.displayMetrics)
                    timePicker.resources.apply {
                        timePicker.hour = floor(LEND_DEVICE_TIME_SECOND / 60.0).toInt()
                        timePicker.minute = LEND_DEVICE_TIME_SECOND % 60
                    }
                }
            }
        }
        view.findViewById<Button>(R.id.bt_third_time)?.also {
            it.setOnClickListener {
                view.findViewById<TimePicker>(R.id.tp_time)?.also { timePicker ->
                    timePicker.bounceOnce(timePicker.resources.displayMetrics)
                    timePicker.resources.apply {
                        timePicker.hour = floor(LEND_DEVICE_TIME_THIRD / 60.0).toInt()
                        timePicker.minute = LEND_DEVICE_TIME_THIRD % 60
                    }
                }
            }
        }

        // Closing dismisses the dialog without notifying the delegate.
        view.findViewById<ButtonCircular>(R.id.bt_close)?.also {
            it.setOnClickListener {
                dismiss()
            }
        }
        view.findViewById<Button>(R.id.bt_confirm)?.also {
            it.setOnClickListener {
                // Turns the picker value into total minutes, with 15 as the minimum: 2:30 gives
                // 150, while 0:05 gives max(5, 15) = 15. The dialog is dismissed even when no
                // picker is found.
                view.findViewById<TimePicker>(R.id.tp_time)?.also { timePicker ->
                    delegate?.onTimeOptionChosen(max((timePicker.hour * 60 + timePicker.minute), LEND_DEVICE_TIME_FIRST))
                }
                dismiss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails here, at attach time, with a message
        // naming the host.
        try {
            delegate = context as SelectLendingInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement SelectLendingInterface")
        }
    }

    companion object {

        const val ARG_TAG = "lendDeviceTimeSelectionDialog"
        const val ARG_PROFILE = "argProfile"

        /**
         * Preset durations in minutes; the first is also the smallest value the confirm button
         * reports.
         */
        const val LEND_DEVICE_TIME_FIRST = 15
        const val LEND_DEVICE_TIME_SECOND = 60
        const val LEND_DEVICE_TIME_THIRD = 180

        /**
         * The profile travels in the arguments bundle, which is where onCreate reads it.
         */
        fun newInstance(profile: Profile): LendingSelectionDialog {
            return LendingSelectionDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PROFILE, profile)
                }
            }
        }
    }
}
