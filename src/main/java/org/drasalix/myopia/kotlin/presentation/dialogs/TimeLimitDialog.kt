/*
 * Lets the user pick a time limit in minutes on a 24-hour TimePicker and reports a changed value
 * to the host activity. newInstance stores the current and recommended limits in minutes, and
 * onViewCreated splits each into hours and minutes for the picker. Apply turns the picker back
 * into minutes, raises it to at least 15, stores it in the companion's newTimeLimit and calls
 * onTimeLimitUpdated only when it differs from the starting value. The recommended button only
 * moves the picker; nothing is reported until apply.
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
import org.drasalix.myopia.kotlin.core.extensions.bounceOnce
import kotlin.math.floor
import kotlin.math.max

class TimeLimitDialog : DialogFragment() {

    private var applyButtonListener: AdjustTimeLimitInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.dialog_time_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Used only when the dialog has no arguments.
        var oldTimeLimit = 15
        var recommendedTimeLimit = 15

        arguments?.let { bundle ->
            oldTimeLimit = bundle.getInt(ARG_CURRENT_TIME_LIMIT)
            recommendedTimeLimit = bundle.getInt(ARG_RECOMMENDED_TIME_LIMIT, 15)
        }

        // E.g. 135 minutes gives hour 2 and minute 15; the recommended value is split the same
        // way.
        val initialTimeLimitHour = floor(oldTimeLimit / 60f).toInt()
        val initialTimeLimitMinutes = (oldTimeLimit % 60f).toInt()

        val recommendedTimeLimitHour = floor(recommendedTimeLimit.toFloat() / 60f).toInt()
        val recommendedTimeLimitMinutes = (recommendedTimeLimit.toFloat() % 60f).toInt()

        // 24-hour mode lets the hour field map straight to whole hours of the limit.
        requireView().findViewById<TimePicker>(R.id.tp_time)?.setIs24HourView(true)
        requireView().findViewById<TimePicker>(R.id.tp_time)?.hour = initialTimeLimitHour
        requireView().findViewById<TimePicker>(R.id.tp_time)?.minute = initialTimeLimitMinutes

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            this@TimeLimitDialog.dismiss()
        }

        requireView().findViewById<Button>(R.id.bt_apply)?.setOnClickListener {
            // E.g. picker 0:10 gives 10, raised to 15; picker 1:30 gives 90.
            newTimeLimit = max(
                15, requireView().findViewById<TimePicker>(R.id.tp_time).hour * 60 +
                        requireView().findViewById<TimePicker>(R.id.tp_time).minute
            )

            // Compares against the value passed in, so e.g. an old limit of 15 and a picker at
            // 0:05 (raised to 15) fires no callback.
            if (oldTimeLimit != newTimeLimit) {
                applyButtonListener?.onTimeLimitUpdated(newTimeLimit)
            }

            this@TimeLimitDialog.dismiss()
        }

        // Fills the picker with the recommended hours and minutes but leaves reporting to the
        // apply button.
        requireView().findViewById<Button>(R.id.bt_use_recommended)?.setOnClickListener {
            if (requireView().findViewById<TimePicker?>(R.id.tp_time) != null) {
                requireView().findViewById<TimePicker?>(R.id.tp_time)?.bounceOnce(resources.displayMetrics)
                requireView().findViewById<TimePicker?>(R.id.tp_time)?.hour = recommendedTimeLimitHour
                requireView().findViewById<TimePicker?>(R.id.tp_time)?.minute = recommendedTimeLimitMinutes
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast uses the attached context, so the host activity must implement
            // AdjustTimeLimitInterface; a failed cast is rethrown with a clearer message.
            applyButtonListener = context as AdjustTimeLimitInterface?
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement AdjustTimeLimitInterface")
        }
    }

    interface AdjustTimeLimitInterface {
        fun onTimeLimitUpdated(timeLimit: Int)
    }

    companion object {
        const val ARG_TAG = "timePicker"

        const val ARG_CURRENT_TIME_LIMIT = "timeLimit"
        const val ARG_RECOMMENDED_TIME_LIMIT = "recommendedTimeLimit"

        /**
         * Shared by every instance and kept after dismissal; holds the last value computed by
         * apply, even when no callback fired, and starts at 15.
         */
        var newTimeLimit = 15

        fun newInstance(
            currentTimeLimit: Int, recommendedTimeLimit: Int
        ) =
            TimeLimitDialog().apply {
                val arguments = Bundle()
                arguments.putInt(ARG_CURRENT_TIME_LIMIT, currentTimeLimit)
                arguments.putInt(ARG_RECOMMENDED_TIME_LIMIT, recommendedTimeLimit)

                this.arguments = arguments
            }
    }
}
