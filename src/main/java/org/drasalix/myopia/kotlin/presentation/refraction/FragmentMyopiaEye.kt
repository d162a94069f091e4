/*
 * Shows a screen that tells the user which eye to open before a test step, and hands control back
 * to the hosting activity when the begin button is pressed. newInstance stores the host name and
 * an eye code in the fragment arguments, and onCreate reads them back with defaults. onViewCreated
 * then works out the eye code again from the host activity and uses it to set the eye images, the
 * headings, the step indicators and the begin button's click action. Each click action calls
 * changeStep on the host with a fixed step number. The host can enable or disable the begin button
 * through isConnected and isDisconnected once the view exists.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.utils.ValidateInput
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Refraction

class FragmentMyopiaEye : Fragment() {

    /**
     * Eye code "os", "od" or "both"; its value decides which branch of the when in onViewCreated
     * sets up the screen, and it falls back to "os".
     */
    private var whichEye = "os"
    private var manualRefraction = Refraction.empty()
    /**
     * Host name that is compared with three literal strings in onViewCreated; any other value
     * sends the screen down the "os" path.
     */
    private var parentActivity = "myopiaControlActivity"

    companion object {
        const val ARG_TAG = "fragmentMyopiaEye"
        private const val ARG_PARENT = "parentActivity"
        private const val ARG_WHICH_EYE = "whichEye"

        /**
         * Values go into the arguments Bundle rather than into fields, so Android can restore them
         * when it recreates the fragment; a null whichEye is stored as null and later read back as
         * "os".
         */
        fun newInstance(
            parentActivity: String,
            whichEye: String? = null,
        ) = FragmentMyopiaEye().apply {
            arguments = Bundle().apply {
                putString(ARG_PARENT, parentActivity)
                putString(ARG_WHICH_EYE, whichEye)
            }
        }
    }

    /**
     * When arguments is null, both fields keep their initial defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            parentActivity = it.getString(ARG_PARENT) ?: "myopiaControlActivity"
            whichEye = it.getString(ARG_WHICH_EYE) ?: "os"
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_myopia_eye, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        manualRefraction = Refraction.empty()

        // The eye code is taken from the host activity here. The safe cast gives null when the
        // host is of another type or reports no eye, and then "os" is used. For example, a host
        // name of "visualAcuityActivity" with a VisualAcuityActivity whose currentEye is "od"
        // leads to the "od" branch, and a reading-glasses host always gets "both".
        whichEye = when (parentActivity) {
            "myopiaControlActivity" -> (lifecycleActivity as? MyopiaControlActivity)?.currentEye
                ?: "os"
            "visualAcuityActivity" -> (lifecycleActivity as? VisualAcuityActivity)?.currentEye
                ?: "os"
            "readingGlassesActivity" -> "both"
            else -> "os"
        }

        // An eye code other than these three leaves the layout as inflated, with no click listener
        // on the begin button.
        when (whichEye) {
            "both" -> {
                // With both eyes in use, both illustrations show the open eye, and the per-eye
                // step indicators are hidden because no left-then-right order applies.
                requireView().findViewById<ImageView>(R.id.iv_right_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                requireView().findViewById<ImageView>(R.id.iv_left_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                requireView().findViewById<LinearLayout>(R.id.ll_myopia_steps)?.hide()
                requireView().findViewById<TextView>(R.id.tv_heading)?.text =
                    getString(R.string.open_both_eyes)
                requireView().findViewById<Button>(R.id.bt_begin)?.apply {
                    text = getString(R.string.begin)
                }
                // "both" can also come from a myopia-control or visual-acuity host whose
                // currentEye reports it, and the else branch below handles that case.
                if (parentActivity == "readingGlassesActivity") {
                    requireView().findViewById<TextView>(R.id.tv_subheading)?.text =
                        getString(R.string.reading_glasses_task_explanation)
                    val activity = lifecycleActivity as? ReadingGlassesActivity
                    // The second subheading is shown only when the correction type is 1; otherwise
                    // it keeps the visibility set in the layout.
                    if (activity?.getCorrectionType() == 1)
                        requireView().findViewById<TextView>(R.id.tv_subheading2)?.show()
                    requireView().findViewById<Button>(R.id.bt_begin)?.apply {
                        // The activity is looked up again when the click happens rather than
                        // captured at setup, so the listener acts on whichever activity hosts the
                        // fragment at click time.
                        setOnClickListener {
                            val activity = lifecycleActivity as? ReadingGlassesActivity
                            activity?.changeStep(4)
                        }
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.tv_subheading)?.hide()
                    requireView().findViewById<Button>(R.id.bt_begin)?.apply {
                        setOnClickListener {
                            // For a non-reading host with both eyes, the click moves a
                            // VisualAcuityActivity to step 8; with any other host type the cast
                            // gives null and the click does nothing.
                            val activity = lifecycleActivity as? VisualAcuityActivity
                            activity?.changeStep(8)
                        }
                    }
                }
            }
            "os" -> {
                requireView().findViewById<ImageView>(R.id.iv_left_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                requireView().findViewById<ImageView>(R.id.iv_right_eye)?.setImageResource(R.drawable.illustration_eye_closed)
                requireView().findViewById<TextView>(R.id.tv_heading)?.text =
                    getString(R.string.open_your_eye, getString(R.string.left_eye))
                requireView().findViewById<TextView>(R.id.tv_subheading)?.text =
                    getString(R.string.close_your_eye, getString(R.string.right_eye))
                // isSelected marks the left eye as the current step and clears the right one, so
                // the indicator shows left-eye progress.
                requireView().findViewById<TextView>(R.id.tv_myopia_step_left_eye)?.isSelected =
                    true
                requireView().findViewById<TextView>(R.id.tv_myopia_step_right_eye)?.isSelected =
                    false
                requireView().findViewById<Button>(R.id.bt_begin).apply {
                    // The left eye always advances to step 4. The host name picks which activity
                    // type is cast to, and a failed cast makes the click do nothing.
                    setOnClickListener {
                        if (parentActivity == "myopiaControlActivity") {
                            val activity = lifecycleActivity as? MyopiaControlActivity
                            activity?.changeStep(4)
                        } else {
                            val activity = lifecycleActivity as? VisualAcuityActivity
                            activity?.changeStep(4)
                        }
                    }
                }
            }
            "od" -> {
                requireView().findViewById<ImageView>(R.id.iv_right_eye)?.setImageResource(R.drawable.illustration_eye_open_tint)
                requireView().findViewById<ImageView>(R.id.iv_left_eye)?.setImageResource(R.drawable.illustration_eye_closed)
                requireView().findViewById<TextView>(R.id.tv_heading)?.text =
                    getString(R.string.open_your_eye, getString(R.string.right_eye))
                requireView().findViewById<TextView>(R.id.tv_subheading)?.text =
                    getString(R.string.close_your_eye, getString(R.string.left_eye))
                // Mirrors the left-eye setup with the roles of the two eyes swapped.
                requireView().findViewById<TextView>(R.id.tv_myopia_step_right_eye)?.isSelected =
                    true
                requireView().findViewById<TextView>(R.id.tv_myopia_step_left_eye)?.isSelected =
                    false
                requireView().findViewById<Button>(R.id.bt_begin)?.apply {
                    setOnClickListener {
                        // The right eye always advances to step 6 on both host types.
                        if (parentActivity == "myopiaControlActivity") {
                            val activity = lifecycleActivity as? MyopiaControlActivity
                            activity?.changeStep(6)
                        } else {
                            val activity = lifecycleActivity as? VisualAcuityActivity
                            activity?.changeStep(6)
                        }
                    }
                }
            }
        }

        // the debug layout stays hidden
        requireView().findViewById<LinearLayout>(R.id.ll_debug)?.visibility = View.GONE
    }

    private fun validateManualRefractionAndUpdate() {
        if (requireView().findViewById<EditText>(R.id.et_sphere).hasFocus()
            || requireView().findViewById<EditText>(R.id.et_cylinder).hasFocus()
            || requireView().findViewById<EditText>(R.id.et_axis).hasFocus()
            || requireView().findViewById<EditText>(R.id.et_va).hasFocus()
        ) {
            var sph = requireView().findViewById<EditText>(R.id.et_sphere).text.toString()
                .replace(",", ".")
            var cyl = requireView().findViewById<EditText>(R.id.et_cylinder).text.toString()
                .replace(",", ".")
            var axis = requireView().findViewById<EditText>(R.id.et_axis).text.toString()
                .replace(",", ".")
            var va = requireView().findViewById<EditText>(R.id.et_va).text.toString()
                .replace(",", ".")
            if (ValidateInput.sphere(sph) &&
                ValidateInput.cylinder(cyl) &&
                ValidateInput.axis(axis) &&
                ValidateInput.unsignedFloat(va)
            ) {
                // update manual refraction
                manualRefraction = Refraction(
                    datetime = (System.currentTimeMillis() / 1000L),
                    test = "myopia",
                    mode = "test",
                    eye = whichEye,
                    sph = sph.toFloat(),
                    cyl = cyl.toFloat(),
                    axis = axis.toInt(),
                    add = 0,
                    esFactor = 0,
                    va = va.toFloat(),
                    pd = 0F,
                    dioptersEntity = "",
                    refractionEntity = "",
                    hardwareId = ""
                )
            }
        }
    }

    /**
     * Enables the begin button. requireView throws if this is called before the view is created or
     * after it is destroyed, so callers must call it only while the view exists.
     */
    fun isConnected() {
        requireView().findViewById<Button>(R.id.bt_begin)?.apply {
            isEnabled = true
        }
    }

    /**
     * Disables the begin button so the user cannot start the step, and has the same view-lifetime
     * precondition as isConnected.
     */
    fun isDisconnected() {
        requireView().findViewById<Button>(R.id.bt_begin)?.apply {
            isEnabled = false
        }
    }
}
