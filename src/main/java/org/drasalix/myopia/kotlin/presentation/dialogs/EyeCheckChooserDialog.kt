/*
 * Shows a dialog where the user picks one of three eye checks for a profile, and passes the choice
 * to the host activity as a tag string through SelectEyeCheckInterface. newInstance stores the
 * profile and an optional pending action in the arguments, onCreate reads them back, and onAttach
 * casts the host context to the interface. onViewCreated fills the header from the profile and
 * wires the buttons. If a pending action was passed, it also logs an analytics event and selects
 * the matching check without a tap, then clears the action.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.kotlin.core.extensions.lifecycleActivity
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity

class EyeCheckChooserDialog : DialogFragment() {

    /**
     * Set in onAttach from the host context. The ?. calls mean a selection made while it is null
     * is dropped.
     */
    private var delegate: SelectEyeCheckInterface? = null
    /**
     * Pending selection to run once in onViewCreated. ACTION_NONE means the dialog waits for a
     * tap.
     */
    private var mAction: Int = ACTION_NONE
    private lateinit var profile: Profile

    companion object {
        private const val ARG_ACTION = "argAction"
        const val ARG_PROFILE = "argProfile"
        const val ARG_TAG = "eyeCheckChooserDialog"
        private const val ACTION_NONE = 0
        const val ACTION_SHOW_VISUAL_ACUITY = 3
        const val ACTION_SHOW_MYOPIA = 4
        const val ACTION_SHOW_PRESBYOPIA = 5

        /**
         * A null action is stored as ACTION_NONE, so the argument key is always present.
         */
        fun newInstance(profile: Profile, action: Int? = null): EyeCheckChooserDialog {
            return EyeCheckChooserDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PROFILE, profile)
                    putInt(ARG_ACTION,
                        action ?: ACTION_NONE)
                }
            }
        }
    }

    interface SelectEyeCheckInterface {
        fun onEyeCheckSelected(eyeCheckActivityTag: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to Profile.empty() when no profile argument is found.
        profile = arguments?.getParcelable<Profile>(ARG_PROFILE) ?: Profile.empty()
        // Bundle.getInt returns 0 for a missing key, which matches ACTION_NONE.
        mAction = arguments?.getInt(ARG_ACTION) ?: ACTION_NONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_eye_check_chooser, container, false)
        val window = dialog?.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // set layout gravity for phones
        val attributes = window?.attributes
        // Tablets keep the default window gravity; on phones the dialog fills the width.
        if (attributes != null && !resources.getBoolean(R.bool.is_tablet)) {
            attributes.gravity = Gravity.FILL_HORIZONTAL
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (::profile.isInitialized) {
            if (!profile.image.isNullOrEmpty()) {
                requireView().findViewById<UserAvatar>(R.id.ua_avatar)?.setImageFromString(context, profile.image)
            }
            // A parent profile is asked to choose a check. Otherwise the text asks to hand the
            // device over and names the profile, using the profile string when it has no name or
            // alias.
            if (profile.isParentProfile) {
                requireView().findViewById<TextView>(R.id.tv_top_header)?.text = getString(R.string.please_choose_one)
                requireView().findViewById<TextView>(R.id.tv_top_explanation)?.text = getString(R.string.eye_checks_general_description_parent)
            } else {
                requireView().findViewById<TextView>(R.id.tv_top_header)?.text = getString(R.string.hand_device_to_child)
                requireView().findViewById<TextView>(R.id.tv_top_explanation)?.text = getString(R.string.eye_checks_general_description, profile.getNameOrAlias(getString(R.string.profile)))
            }
        }

        // These tag strings are the only values the host receives. The automatic actions below
        // reuse the same three tags.
        requireView().findViewById<ImageButton>(R.id.ib_select_myopia_check)?.setOnClickListener {
            delegate?.onEyeCheckSelected("myopiaControlActivity")
        }
        requireView().findViewById<ImageButton>(R.id.ib_select_reading_glasses)?.setOnClickListener {
            delegate?.onEyeCheckSelected("readingGlassesActivity")
        }
        requireView().findViewById<ImageButton>(R.id.ib_select_visual_acuity)?.setOnClickListener {
            delegate?.onEyeCheckSelected("visualAcuityActivity")
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            dismiss()
        }

        // When context is null, the lifecycle activity is cast to ProfileDetailActivity to get the
        // analytics instance.
        FirebaseAnalytics.getInstance(context ?: lifecycleActivity as ProfileDetailActivity).apply {
            // For example, ACTION_SHOW_MYOPIA (4) logs "notification_clicked" with type "myopia"
            // and id profile.code, then sends "myopiaControlActivity", as a tap on the myopia
            // button would. Any other value does nothing here.
            when(mAction) {
                ACTION_SHOW_VISUAL_ACUITY -> {
                    Bundle().apply {
                        putString("type", "visual_acuity")
                        putInt("id", profile.code)
                    }.also {
                        this.logEvent("notification_clicked", it)
                    }
                    delegate?.onEyeCheckSelected("visualAcuityActivity")
                }
                ACTION_SHOW_MYOPIA -> {
                    Bundle().apply {
                        putString("type", "myopia")
                        putInt("id", profile.code)
                    }.also {
                        this.logEvent("notification_clicked", it)
                    }
                    delegate?.onEyeCheckSelected("myopiaControlActivity")
                }
                ACTION_SHOW_PRESBYOPIA -> {
                    Bundle().apply {
                        putString("type", "presbyopia")
                        putInt("id", profile.code)
                    }.also {
                        this.logEvent("notification_clicked", it)
                    }
                    delegate?.onEyeCheckSelected("readingGlassesActivity")
                }
            }
        }
        // Clearing both the field and the argument keeps a recreated view from logging the event
        // and selecting the check a second time.
        mAction = ACTION_NONE
        arguments?.putInt(ARG_ACTION, ACTION_NONE)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            delegate = context as SelectEyeCheckInterface
        } catch (e: ClassCastException) {
            throw ClassCastException((lifecycleActivity.toString()
                + " must implement SelectEyeCheckInterface"))
        }
    }

}
