/*
 * Shows a calibration prompt as a dialog that stacks three centred illustrations and, unless the
 * device reports low RAM, bobs two of them with endless reversing animations. The hosting context
 * must implement CalibrationStartInterface. onAttach stores it as the listener, and each button
 * dismisses the dialog before telling the listener whether calibration should begin or be skipped.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.kotlin.core.extensions.lifecycleActivity

class CalibrationDialog : DialogFragment() {

    /**
     * Callbacks the host receives after either button has dismissed the dialog.
     */
    interface CalibrationStartInterface {
        fun onBeginCalibrationButtonPressed()
        fun onSkipCalibrationButtonPressed()
    }

    /**
     * Set in onAttach from the host context; while it is null, button presses only dismiss the
     * dialog.
     */
    private var dialogButtonsListener: CalibrationStartInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_calibration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ten density-independent pixels converted to pixels, for example 30 px at density 3.0;
        // this sets how far the illustrations travel.
        val tenDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)

        val manager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // -1 is RelativeLayout's TRUE value, so every view using these shared params is centred.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1)

        val vPart1 = ImageView(requireContext(), null)
        val vPart2 = ImageView(requireContext(), null)
        val vPart3 = ImageView(requireContext(), null)

        vPart1.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.illustration_boy_chair))
        vPart2.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.illustration_boy_calibration))
        vPart3.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.illustration_boy_device))
        // The views are added in this order, so vPart3 draws on top; sharing one centre makes the
        // three images overlap into one picture.
        requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(vPart1, layoutParams)
        requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(vPart2, layoutParams)
        requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(vPart3, layoutParams)

        // Low-RAM devices get the static picture with no running animators.
        if (!manager.isLowRamDevice) {
            // vPart1 swings from 10dp raised and tilted 5 degrees back to rest, taking 1.5 s each
            // way and reversing forever.
            val vPart1UpDownAnimator = ObjectAnimator.ofPropertyValuesHolder(vPart1,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -tenDp, 0f),
                    PropertyValuesHolder.ofFloat(View.ROTATION, 5f, 0f))
            vPart1UpDownAnimator.duration = 1500
            vPart1UpDownAnimator.repeatCount = ValueAnimator.INFINITE
            vPart1UpDownAnimator.repeatMode = ValueAnimator.REVERSE
            vPart1UpDownAnimator.start()

            // vPart2 rises only half as far, 5dp, without rotation, on the same 1.5 s cycle so
            // both images move in step; vPart3 stays still.
            val vPart2UpDownAnimator = ObjectAnimator.ofPropertyValuesHolder(vPart2,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -0.5f * tenDp, 0f))
            vPart2UpDownAnimator.duration = 1500
            vPart2UpDownAnimator.repeatCount = ValueAnimator.INFINITE
            vPart2UpDownAnimator.repeatMode = ValueAnimator.REVERSE
            vPart2UpDownAnimator.start()
        }

        (requireView().findViewById(R.id.bt_close) as ButtonCircular).setOnClickListener {
            // Dismissing first means the host reacts after the dialog is already closing.
            dismiss()
            dialogButtonsListener?.onSkipCalibrationButtonPressed()
        }
        (requireView().findViewById(R.id.bt_begin) as Button).setOnClickListener {
            dismiss()
            dialogButtonsListener?.onBeginCalibrationButtonPressed()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A host that does not implement the interface fails at attach time, with a message
            // naming the activity.
            dialogButtonsListener = context as CalibrationStartInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$lifecycleActivity must implement CalibrationStartInterface")
        }
    }

    companion object {
        const val ARG_TAG = "calibrationDialog"
    }

}
