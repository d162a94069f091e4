/*
 * Dialog fragment that explains the permissions the app is about to request, before the host asks
 * for them. onAttach checks that the host implements ButtonInterface, and onCreate reads the mode
 * stored by newIntent. onViewCreated hides the rows for permissions that are already granted, then
 * wires the buttons. Confirm passes control back to the host and closes the dialog. Creating the
 * view also records in shared preferences that the onboarding explanation has been shown.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.domain.manager.PermissionManager

class PermissionsExplanationDialog : DialogFragment() {
    private var delegate: ButtonInterface? = null
    /**
     * Used when the fragment has no arguments.
     */
    private var action: Int = ACTION_ONBOARDING

    companion object {
        const val ARG_TAG = "permissionsExplanationDialog"
        const val ARG_ACTION = "dialogMode"
        const val ACTION_ONBOARDING = 0
        const val ACTION_AFTER_ONBOARDING = 1
        /**
         * The mode goes into the arguments Bundle, so it survives when the system re-creates the
         * fragment.
         */
        fun newIntent(action: Int = ACTION_ONBOARDING) =
                PermissionsExplanationDialog().apply {
                    arguments =
                            Bundle().apply {
                                putInt(ARG_ACTION, action)
                            }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0, which is ACTION_ONBOARDING, when the key is absent.
            action = it.getInt(ARG_ACTION)
        }
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // A transparent window background leaves only the layout's own background visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_permissions_explanation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity

        // The physical-activity row is hidden during onboarding even if the permission is missing,
        // so it appears only in ACTION_AFTER_ONBOARDING mode while the permission is not granted;
        // when activity is null, this row follows the mode alone.
        if ((activity != null && PermissionManager.checkStepCounterPermission(activity)) || action == ACTION_ONBOARDING)
            requireView().findViewById<LinearLayout>(R.id.ll_physical_activity)?.hide()

        if (activity != null && PermissionManager.checkLocationPermission(activity))
            requireView().findViewById<LinearLayout>(R.id.ll_location)?.hide()

        if (activity != null && PermissionManager.checkCameraPermission(activity))
            requireView().findViewById<LinearLayout>(R.id.ll_camera)?.hide()

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener { dismiss() }
        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
            // The host is notified before dismissing, so it can start the permission requests.
            delegate?.onClickShowPermissions()
            dismiss()
        }

        // Set on every view creation, including after re-creation.
        App.sharedPreferencesManager.onboardingPermissionsShownOnce = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast at attach time when the host does not implement the callback.
        delegate = try {
            context as ButtonInterface
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement PermissionsExplanationDialog.ButtonInterface")
        }
    }

    interface ButtonInterface {
        fun onClickShowPermissions()
    }
}
