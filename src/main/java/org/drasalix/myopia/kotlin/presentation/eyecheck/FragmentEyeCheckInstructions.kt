/*
 * Shows the instructions screen before an eye test step. It tells the user whether to remove or
 * put on their correction and which eye to keep open, then wires the continue button to move the
 * host activity to its next step. The eye code read from the fragment argument in onCreate is
 * overwritten in onViewCreated whenever the host is an ActivityEyeCheck. In that case it comes
 * from eyeCheckType and the host's currentEye. Both the shown eye and the button's target step
 * depend on that code and on eyeCheckType.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.domain.models.Refraction

class FragmentEyeCheckInstructions : Fragment() {

    /**
     * Eye code, one of "os", "od" or "both"; any other value leaves the views untouched in
     * onViewCreated.
     */
    private var whichEye: String = "os"

    private var manualRefraction = Refraction.empty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // newInstance stores a null whichEye in the bundle, so getString returns null here and
            // the code falls back to "os".
            whichEye = it.getString(ARG_WHICH_EYE) ?: "os"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_eye_check_instructions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the host is not an ActivityEyeCheck, the whole block is skipped, the layout keeps its
        // default texts and the continue button gets no listener.
        val activityEyeCheck = (activity as? ActivityEyeCheck)
        activityEyeCheck?.run {
            manualRefraction = Refraction.empty()
            // Only correctionType 0 selects the remove-correction text; every other value selects
            // the put-on text.
            if (correctionType == 0) {
                requireView().findViewById<TextView>(R.id.tv_correction_explanation)?.text = getText(R.string.remove_correction_now_explanation)
            } else {
                requireView().findViewById<TextView>(R.id.tv_correction_explanation)?.text = getText(R.string.put_correction_now_explanation)
            }

            // Type 0 reads the eye from an ActivityMyopiaCheck and type 2 from an
            // ActivityVisualAcuity, falling back to "os" if the cast fails or currentEye is null.
            // For example, type 1 always yields "both", so both eye pictures show open.
            whichEye = when (eyeCheckType) {
                0 -> (activity as? ActivityMyopiaCheck)?.currentEye ?: "os"
                1 -> "both"
                2 -> (activity as? ActivityVisualAcuity)?.currentEye ?: "os"
                else -> "os"
            }
            when (whichEye) {
                "both" -> {
                    requireView().findViewById<ImageView>(R.id.iv_right_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                    requireView().findViewById<ImageView>(R.id.iv_left_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setText(getString(R.string.open_both_eyes))
                    requireView().findViewById<Button>(R.id.bt_continue)?.setText(getString(R.string.begin))
                    // "both" can also come from currentEye under type 0 or 2. Only type 1 routes
                    // to the reading glasses step 3; otherwise the click calls changeStep(7) only
                    // when the host is an ActivityVisualAcuity.
                    if (eyeCheckType == 1) {
                        requireView().findViewById<TextView>(R.id.tv_subheading)?.setText(getString(R.string.reading_glasses_task_explanation))
                        requireView().findViewById<Button>(R.id.bt_continue)?.setOnClickListener {
                            (activity as? ActivityReadingGlasses)?.changeStep(3)
                        }
                    } else {
                        // With both eyes open there is no eye to close, so the subheading is
                        // hidden.
                        requireView().findViewById<TextView>(R.id.tv_subheading)?.hide()
                        requireView().findViewById<Button>(R.id.bt_continue)?.setOnClickListener {
                            (activity as? ActivityVisualAcuity)?.changeStep(7)
                        }
                    }
                }

                "os" -> {
                    requireView().findViewById<ImageView>(R.id.iv_left_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                    requireView().findViewById<ImageView>(R.id.iv_right_eye)?.setImageResource(R.drawable.illustration_eye_closed)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setText(getString(R.string.open_your_eye, getString(R.string.left_eye)))
                    requireView().findViewById<TextView>(R.id.tv_subheading)?.setText(getString(R.string.close_your_eye, getString(R.string.right_eye)))
                    requireView().findViewById<Button>(R.id.bt_continue).setOnClickListener {
                        // The left eye leads to step 3 and the right eye to step 5. Both go to the
                        // myopia check when eyeCheckType is 0 and to the visual acuity flow for
                        // any other type.
                        if (eyeCheckType == 0) (activity as? ActivityMyopiaCheck)?.changeStep(3) else (activity as? ActivityVisualAcuity)?.changeStep(3)
                    }
                }

                "od" -> {
                    requireView().findViewById<ImageView>(R.id.iv_right_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                    requireView().findViewById<ImageView>(R.id.iv_left_eye)?.setImageResource(R.drawable.illustration_eye_closed)
                    requireView().findViewById<TextView>(R.id.tv_heading)?.setText(getString(R.string.open_your_eye, getString(R.string.right_eye)))
                    requireView().findViewById<TextView>(R.id.tv_subheading)?.setText(getString(R.string.close_your_eye, getString(R.string.left_eye)))
                    requireView().findViewById<Button>(R.id.bt_continue)?.setOnClickListener {
                        if (eyeCheckType == 0) (activity as? ActivityMyopiaCheck)?.changeStep(5) else (activity as? ActivityVisualAcuity)?.changeStep(5)
                    }

                }
                else -> {}
            }
        }
    }

    companion object {
        private const val ARG_WHICH_EYE = "whichEye"
        const val ARG_TAG = "fragmentEyeCheckInstructions"
        /**
         * whichEye may be null; onCreate then uses "os", though onViewCreated can still replace
         * it.
         */
        fun newInstance(
            whichEye: String? = null
        ): FragmentEyeCheckInstructions {
            return FragmentEyeCheckInstructions().apply {
                arguments = bundleOf(ARG_WHICH_EYE to whichEye)
            }
        }
    }
}
