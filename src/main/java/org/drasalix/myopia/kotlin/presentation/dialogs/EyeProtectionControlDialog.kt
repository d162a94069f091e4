/*
 * A dialog lets the user choose none, full or time-based eye protection on a three-way switch and
 * passes the choice to the hosting activity. A running-service flag arrives through the arguments
 * bundle. Each resume derives a starting position from the current profile's protection type.
 * Every switch move, icon tap and resume goes through updateInterfaceAccordingToPosition. That
 * method highlights one icon, sets the explanation text and enables confirm only when the
 * selection differs from the starting position. Confirm turns that selection into a ProtectionType
 * for the activity, which onAttach requires to implement the callback interface.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.ThreeWaySwitch
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.bounceOnce
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.service.DrasaLixService

/**
 * Positions are numbered 0 for none, 1 for full and 2 for time throughout the class, in the
 * switch, the icons and the confirm mapping alike.
 */
class EyeProtectionControlDialog : DialogFragment() {

    /**
     * Read once in onCreate. It only counts together with DrasaLixService.isInstanceCreated(); if
     * either is false, the dialog starts at position 0.
     */
    private var serviceIsRunning: Boolean = false

    /**
     * The position matching the active protection at the last resume, and the baseline that keeps
     * confirm disabled while the user hasn't changed anything.
     */
    private var currentPosition: Int = 0
    /**
     * Holds the last selection that differed from currentPosition. It is not reset when the switch
     * returns to currentPosition; the confirm button is disabled in that case instead.
     */
    private var newPosition: Int = 0

    /**
     * The attached activity, cast in onAttach. It receives the requested ProtectionType when
     * confirm is pressed.
     */
    private var delegate: UpdateProtectionTypeInterface? = null

    companion object {
        const val ARG_TAG = "eyeProtectionControlDialog"
        const val ARG_SERVICE_RUNNING = "serviceRunning"

        /**
         * The flag is stored in the arguments rather than a field, so onCreate can read it back.
         * The default of false makes the dialog start at position 0.
         */
        fun newInstance(serviceIsRunning: Boolean = false): EyeProtectionControlDialog {
            val fragment = EyeProtectionControlDialog()
            val args = Bundle().apply {
                putBoolean(ARG_SERVICE_RUNNING, serviceIsRunning)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments bundle, serviceIsRunning stays false.
        arguments?.let {
            serviceIsRunning = it.getBoolean(ARG_SERVICE_RUNNING, false)
        }
    }

    override fun onResume() {
        super.onResume()

        // in case something goes wrong
        // and profile null idk
        if (App.currentProfile.isEmpty() || App.currentProfile.protection == null) {
            Toast.makeText(context, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
            dismiss()
        }

        // retrieves default position according to current protection type
        if (DrasaLixService.isInstanceCreated() && serviceIsRunning) {
            // FULL and SILENT both map to 1. For example, a profile on SILENT starts at 1 with
            // confirm disabled, and confirming 1 would request FULL, not SILENT.
            currentPosition = when (App.currentProfile.protectionType) {
                ProtectionType.FULL,
                ProtectionType.SILENT -> 1
                ProtectionType.TIME -> 2
                else -> 0
            }
        } else {
            // A service that isn't running is treated as no protection, whatever the profile says.
            currentPosition = 0
        }

        // updates threeWay switch
        requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.setPosition(currentPosition)

        // Called directly with currentPosition so the matching icon is highlighted and confirm
        // starts disabled.
        updateInterfaceAccordingToPosition(currentPosition)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Makes the dialog window's own background transparent so only the inflated layout's shape
        // shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_eye_protection_control, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.apply {
            // Every switch move re-runs the interface update, which is where newPosition gets
            // recorded.
            setOnPositionChangedListener(object : ThreeWaySwitch.positionChangedListener {
                override fun onPositionChanged(position: Int) {
                    updateInterfaceAccordingToPosition(position)
                }
            })
        }

        requireView().findViewById<Button>(R.id.bt_confirm)?.apply {
            setOnClickListener {
                delegate?.apply {
                    // Only 0, 1 and 2 send a request, so this dialog never requests SILENT.
                    when(newPosition) {
                        0 -> onProtectionTypeUpdateRequested(ProtectionType.NONE)
                        1 -> onProtectionTypeUpdateRequested(ProtectionType.FULL)
                        2 -> onProtectionTypeUpdateRequested(ProtectionType.TIME)
                    }
                }

                // Dismisses even when delegate is null and nothing was sent.
                dismiss()
            }
        }

        // Each icon tap moves the switch to that icon's position: none to 0, full to 1, time to 2.
        requireView().findViewById<ImageView>(R.id.iv_protection_none)?.apply {
            setOnClickListener {
                requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.setPosition(0, true)
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_protection_full)?.apply {
            setOnClickListener {
                requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.setPosition(1, true)
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_protection_time)?.apply {
            setOnClickListener {
                requireView().findViewById<ThreeWaySwitch>(R.id.tws_protection_mode)?.setPosition(2, true)
            }
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.apply {
            setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Does nothing while the fragment has no context. For example, with currentPosition 1, picking
     * 2 tints the time icon primary and bounces it, grays the others, shows the twenty
     * explanation, enables confirm and sets newPosition to 2. Moving back to 1 disables confirm
     * again.
     */
    private fun updateInterfaceAccordingToPosition(position: Int) {
        context?.apply {
            when (position) {
                0 -> {
                    requireView().findViewById<ImageView>(R.id.iv_protection_none)?.let {
                        it.setColorFilter(getColor(R.color.primary))
                        it.bounceOnce(resources.displayMetrics)
                    }
                    requireView().findViewById<ImageView>(R.id.iv_protection_full)?.let {
                        it.setColorFilter(getColor(R.color.gray))
                    }
                    requireView().findViewById<ImageView>(R.id.iv_protection_time)?.let {
                        it.setColorFilter(getColor(R.color.gray))
                    }
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.let {
                        it.text = getText(R.string.eye_protection_mode_disabled_explanation)
                    }
                }
                1 -> {
                    requireView().findViewById<ImageView>(R.id.iv_protection_none)?.let {
                        it.setColorFilter(getColor(R.color.gray))
                    }
                    requireView().findViewById<ImageView>(R.id.iv_protection_full)?.let {
                        it.setColorFilter(getColor(R.color.primary))
                        it.bounceOnce(resources.displayMetrics)
                    }
                    requireView().findViewById<ImageView>(R.id.iv_protection_time)?.let {
                        it.setColorFilter(getColor(R.color.gray))
                    }
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.let {
                        it.text = getText(R.string.eye_protection_mode_enabled_explanation)
                    }
                }
                2 -> {
                    requireView().findViewById<ImageView>(R.id.iv_protection_none)?.let {
                        it.setColorFilter(getColor(R.color.gray))
                    }
                    requireView().findViewById<ImageView>(R.id.iv_protection_full)?.let {
                        it.setColorFilter(getColor(R.color.gray))
                    }
                    requireView().findViewById<ImageView>(R.id.iv_protection_time)?.let {
                        it.setColorFilter(getColor(R.color.primary))
                        it.bounceOnce(resources.displayMetrics)
                    }
                    requireView().findViewById<TextView>(R.id.tv_explanation)?.let {
                        it.text = getText(R.string.eye_protection_mode_twenty_explanation)
                    }
                }
            }

            // updates the confirm button according to the position chosen
            if (position != currentPosition) {
                requireView().findViewById<Button>(R.id.bt_confirm)?.isEnabled = true
                newPosition = position
            } else {
                requireView().findViewById<Button>(R.id.bt_confirm)?.isEnabled = false
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host context must implement the callback. A failed cast is rethrown with a
            // message naming the activity, so a wrong host fails at attach time rather than on
            // confirm.
            delegate = context as UpdateProtectionTypeInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement UpdateProtectionTypeInterface")
        }
    }

    /**
     * Implemented by the hosting activity. It is called at most once per confirm, with NONE, FULL
     * or TIME.
     */
    interface UpdateProtectionTypeInterface {
        fun onProtectionTypeUpdateRequested(newProtectionType: ProtectionType)
    }

}
