/*
 * Shows a small step-by-step dialog that uses one inflated layout for two flows: a confirmation
 * that eye protection is on, and an explanation of doze and battery settings. The flow is picked
 * by the action read from the arguments in onCreate, and onViewCreated sets the first step and
 * calls updateContent. updateContent reads the two fields action and step, shows or hides
 * sections, sets texts, and attaches click listeners. Those listeners change step and call
 * updateContent again. Some final steps close the dialog and open a system settings screen.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.kotlin.core.extensions.bounce
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity

class EyeProtectionStatusDialog : DialogFragment() {
    /**
     * Falls back to ACTION_SUCCESS when no arguments were set, because the arguments block in
     * onCreate is then skipped.
     */
    private var action: Int = ACTION_SUCCESS
    /**
     * The step is kept only in this field and is never saved to a Bundle, so a recreated dialog
     * starts again from its first step.
     */
    private var step = STEP_PROTECTION_SUCCESS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // If the Bundle lacks the key, getInt returns 0, which equals ACTION_SUCCESS, so a
            // missing argument shows the success flow.
            action = it.getInt(ARG_ACTION)
        }

        // The style has to be set before the dialog is built, which is why this runs in onCreate
        // rather than in the view callbacks.
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The window background is made transparent so that only the rounded drawable on the
        // layout's own container is visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Both flows inflate the same layout; updateContent hides the sections the current flow
        // does not use.
        return inflater.inflate(R.layout.dialog_doze_explanation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The doze flow starts at its overview step, while the success flow keeps the initial
        // STEP_PROTECTION_SUCCESS.
        if (action == ACTION_DOZE) {
            step = STEP_DOZE_OVERVIEW
        }

        updateContent()

        // The close button dismisses the dialog from any step of either flow.
        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Each call rewrites views and replaces click listeners on the current view. requireView()
     * would throw without a view, so this is only called from onViewCreated and from listeners on
     * that view.
     */
    private fun updateContent() {
        when (action) {
            ACTION_SUCCESS -> {
                requireView().findViewById<LinearLayout>(R.id.ll_section_protection)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_section_doze)?.hide()
                requireView().findViewById<View>(R.id.v_top_margin)?.show()
                // The success flow only moves forward, so its back button stays hidden.
                requireView().findViewById<ButtonCircular>(R.id.bt_back)?.hide()

                when (step) {
                    STEP_PROTECTION_SUCCESS -> {
                        requireView().findViewById<TextView>(R.id.tv_title)?.text =
                            getString(R.string.eye_protection_enabled_dialog_title)

                        requireView().findViewById<TextView>(R.id.tv_section_protection_top)?.text =
                            getString(R.string.eye_protection_enabled_dialog_message)

                        requireView().findViewById<TextView>(R.id.tv_section_protection_bottom)?.hide()

                        requireView().findViewById<Button>(R.id.bt_confirm)?.text =
                            getString(R.string.next_almost_there)

                        // Moving to the second step redraws in place; the next branch replaces
                        // this listener with one that dismisses.
                        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
                            step = STEP_PROTECTION_WHAT_IF
                            updateContent()
                        }
                    }
                    STEP_PROTECTION_WHAT_IF -> {
                        requireView().findViewById<TextView>(R.id.tv_title)?.text =
                            getString(R.string.eye_protection_enabled_dialog_title2)

                        // The icon and container background are changed here and are not restored,
                        // which is fine because this flow cannot return to its first step.
                        requireView().findViewById<ImageView>(R.id.iv_icon)?.setImageResource(R.mipmap.lunette_advice_circular)

                        requireView().findViewById<LinearLayout>(R.id.ll_dialog_container)?.background =
                            ResourcesCompat.getDrawable(resources, R.drawable.bg_dialog_with_header, null)

                        requireView().findViewById<TextView>(R.id.tv_section_protection_top)?.text =
                            getString(R.string.eye_protection_enabled_dialog_message2)

                        requireView().findViewById<TextView>(R.id.tv_notification_example_header)?.text =
                            getString(R.string.notification_title_awaiting_wake)

                        requireView().findViewById<TextView>(R.id.tv_notification_example_body)?.text =
                            getString(R.string.notification_text_awaiting_wake)

                        requireView().findViewById<ImageView>(R.id.iv_notification_icon)?.setImageResource(R.drawable.svg_paused)

                        requireView().findViewById<TextView>(R.id.tv_section_protection_bottom)?.text =
                            getString(R.string.eye_protection_enabled_dialog_message3)

                        // The first step hides this bottom text, so it must be shown again
                        // explicitly here.
                        requireView().findViewById<TextView>(R.id.tv_section_protection_bottom)?.show()

                        requireView().findViewById<Button>(R.id.bt_confirm)?.text =
                            getString(R.string.got_it)

                        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
                            dismiss()
                        }
                    }
                }
            }
            ACTION_DOZE -> {
                // Icon and background are set again on every doze redraw, so going back from the
                // saver step, which swaps in the praise icon and success background, restores the
                // header look.
                requireView().findViewById<ImageView>(R.id.iv_icon)?.setImageResource(R.mipmap.lunette_advice_circular)
                requireView().findViewById<LinearLayout>(R.id.ll_dialog_container)?.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.bg_dialog_with_header, null)
                // Every step-specific part is hidden first; the step branch below then shows only
                // what it needs, so no view stays visible from a previous step.
                requireView().findViewById<LinearLayout>(R.id.ll_section_doze_overview)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_doze_battery_optimizations_demo)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_section_doze)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_section_protection)?.hide()
                requireView().findViewById<Button>(R.id.bt_confirm)?.hide()
                requireView().findViewById<ButtonCircular>(R.id.bt_back)?.hide()
                requireView().findViewById<View>(R.id.v_top_margin)?.hide()

                // Back always leads to the overview, whichever of the two detail steps is open.
                requireView().findViewById<ButtonCircular>(R.id.bt_back)
                    ?.setOnClickListener { button ->
                        step = STEP_DOZE_OVERVIEW
                        button.hide()
                        updateContent()
                    }

                when (step) {
                    STEP_DOZE_OVERVIEW -> {
                        requireView().findViewById<LinearLayout>(R.id.ll_section_doze_overview)?.show()
                        requireView().findViewById<View>(R.id.v_top_margin)?.show()

                        requireView().findViewById<TextView>(R.id.tv_title)?.text =
                            getString(R.string.doze_explanation_dialog_title)

                        requireView().findViewById<TextView>(R.id.tv_section_doze_top)?.show()
                        requireView().findViewById<TextView>(R.id.tv_section_doze_bottom)?.show()

                        requireView().findViewById<TextView>(R.id.tv_section_doze_top)?.text =
                            getString(R.string.doze_explanation_dialog_message)

                        requireView().findViewById<TextView>(R.id.tv_section_doze_bottom)?.text =
                            getString(R.string.doze_explanation_dialog_message2)

                        (activity as? DrasaLixActivity)?.let {
                            // The row is only hidden when the host is a DrasaLixActivity and
                            // optimizations are already ignored. Otherwise it stays as inflated.
                            if (PermissionManager.isIgnoringBatteryOptimizations(it)) {
                                requireView().findViewById<LinearLayout>(R.id.ll_battery_optimizations)?.hide()
                            }
                        }
                    }
                    // Shows the battery-optimization demo with the confirm and back buttons that
                    // the reset above hid.
                    STEP_DOZE_OPTIMIZATIONS -> {
                        requireView().findViewById<LinearLayout>(R.id.ll_doze_battery_optimizations_demo)?.show()
                        requireView().findViewById<TextView>(R.id.tv_title)?.text =
                            getString(R.string.battery_optimizations)
                        requireView().findViewById<Button>(R.id.bt_confirm)?.show()
                        requireView().findViewById<ButtonCircular>(R.id.bt_back)?.show()
                        requireView().findViewById<TextView>(R.id.tv_section_doze_top)?.hide()
                        requireView().findViewById<TextView>(R.id.tv_section_doze_bottom)?.hide()

                        // The same bounce call is applied to both the app's item row and the
                        // permissions explanation text.
                        requireView().findViewById<LinearLayout>(R.id.ll_doze_explanation_drasalix_item)
                            ?.bounce(resources.displayMetrics, -1, 750, false)
                        requireView().findViewById<TextView>(R.id.tv_permissions_explanation_dropdown)
                            ?.bounce(resources.displayMetrics, -1, 750, false)

                        requireView().findViewById<Button>(R.id.bt_confirm)?.apply {
                            text = getString(R.string.permission_button_show_permission)
                            setOnClickListener {
                                // The dialog closes first, then the system screen listing
                                // battery-optimization settings for apps opens.
                                dismiss()
                                startActivity(Intent(
                                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                                ))
                            }
                        }
                    }
                    // Unlike the optimizations step, this step keeps the doze texts visible and
                    // fills them with saver-specific messages.
                    STEP_DOZE_SAVER -> {
                        requireView().findViewById<ImageView>(R.id.iv_icon)
                            ?.setImageResource(R.mipmap.lunette_praise_circular)

                        requireView().findViewById<LinearLayout>(R.id.ll_dialog_container)?.background =
                            ResourcesCompat.getDrawable(resources, R.drawable.bg_dialog_success, null)

                        requireView().findViewById<TextView>(R.id.tv_title)?.text =
                            getString(R.string.battery_saver)

                        requireView().findViewById<Button>(R.id.bt_confirm)?.text =
                            getString(R.string.go_to_battery_settings)
                        requireView().findViewById<Button>(R.id.bt_confirm)?.show()
                        requireView().findViewById<ButtonCircular>(R.id.bt_back)?.show()
                        requireView().findViewById<TextView>(R.id.tv_section_doze_top)?.show()
                        requireView().findViewById<TextView>(R.id.tv_section_doze_bottom)?.show()

                        // The device manufacturer string from Build is passed as a format argument
                        // into the message, so the text names the user's own device brand.
                        requireView().findViewById<TextView>(R.id.tv_section_doze_top)?.text =
                            getString(R.string.doze_saver_dialog_message, Build.MANUFACTURER)
                        requireView().findViewById<TextView>(R.id.tv_section_doze_bottom)?.text =
                            getString(R.string.doze_saver_dialog_message2)

                        requireView().findViewById<Button>(R.id.bt_confirm)?.apply {
                            text = getString(R.string.go_to_battery_settings)
                            setOnClickListener {
                                dismiss()
                                // ACTION_POWER_USAGE_SUMMARY opens the system battery usage
                                // screen, not a per-app page.
                                startActivity(Intent(
                                    Intent.ACTION_POWER_USAGE_SUMMARY
                                ))
                            }
                        }
                    }
                }

                // The two row buttons in the overview switch between the detail steps. They are
                // attached again on every doze redraw, so they keep working after going back.
                requireView().findViewById<ImageButton>(R.id.bt_battery_optimizations)
                    ?.setOnClickListener {
                        step = STEP_DOZE_OPTIMIZATIONS
                        updateContent()
                    }

                requireView().findViewById<ImageButton>(R.id.bt_battery_saver)
                    .setOnClickListener {
                        step = STEP_DOZE_SAVER
                        updateContent()
                    }
            }
        }
    }

    /**
     * Adding the fragment through a transaction that allows state loss lets the dialog be shown
     * after the host has saved its state. In that case the dialog may simply not be restored
     * later.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            manager.beginTransaction().apply {
                add(this@EyeProtectionStatusDialog, tag)
                commitAllowingStateLoss()
            }
        } catch (exception: IllegalStateException) {
            // An IllegalStateException from the transaction is only logged, so callers never see
            // it.
            Log.e("EyeProtectionSuccessDialog", "Exception", exception)
        }
    }

    companion object {
        /**
         * Bundle key under which newInstance stores the flow, read back in onCreate.
         */
        const val ARG_ACTION = "dialogMode"
        const val ACTION_SUCCESS = 0
        const val ACTION_DOZE = 1

        /**
         * Step values are unique across both flows so one field can serve either: 0 and 1 belong
         * to the success flow, 2 to 4 to the doze flow.
         */
        const val STEP_PROTECTION_SUCCESS = 0
        const val STEP_PROTECTION_WHAT_IF = 1
        const val STEP_DOZE_OVERVIEW = 2
        const val STEP_DOZE_OPTIMIZATIONS = 3
        const val STEP_DOZE_SAVER = 4

        const val ARG_TAG = "eyeProtectionSuccessDialog"

        /**
         * Storing the action in arguments rather than a field lets a recreated fragment read it
         * again. For example, newInstance(ACTION_DOZE) opens on STEP_DOZE_OVERVIEW.
         */
        fun newInstance(action: Int = ACTION_SUCCESS): EyeProtectionStatusDialog {
            return EyeProtectionStatusDialog().apply {
                this.arguments = Bundle().apply {
                    putInt(ARG_ACTION, action)
                }
            }
        }
    }
}
