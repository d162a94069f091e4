/*
 * Shows a calibration screen inside a hosting activity. It stacks three centred illustrations and
 * animates two of them unless the device reports low RAM. The confirm button tells the host to go
 * to step 2, and the arguments pick which host type is expected. Those arguments also decide
 * whether the step indicator is hidden or marks calibration as selected. The host calls
 * isConnected and isDisconnected to turn the confirm button on and off.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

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
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_myopia_calibration.*
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.core.extensions.hide

class FragmentMyopiaCalibration : Fragment() {

    /**
     * This default is used when there are no arguments or no string. Only the three names checked
     * in the click handler make a tap do anything.
     */
    private var parentActivity = "myopiaControlActivity"
    private var quickBinocularMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are null when the fragment is built without newInstance, and then both
        // defaults stay.
        arguments?.let {
            parentActivity = it.getString(ARG_PARENT) ?: "myopiaControlActivity"
            quickBinocularMode = it.getBoolean(ARG_QUICK_BINOCULAR_MODE, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_myopia_calibration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * Set illustrations
         */
        val displayMetrics = resources.displayMetrics
        // Ten density-independent pixels become pixels, e.g. 20 px at density 2.0. The hand moves
        // by the full offset and the body by half of it.
        val bodyOffset =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, displayMetrics)

        val activityManager =
            requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // One params object is shared by all three views. Each is centred in the parent, so they
        // overlap, and the order they are added sets the stacking, with the device image on top.
        val relativeLayoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)

        val handIllustration = ImageView(requireContext(), null)
        val bodyIllustration = ImageView(requireContext(), null)
        val deviceIllustration = ImageView(requireContext(), null)

        handIllustration.setImageDrawable(
            ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.illustration_boy_chair
            )
        )
        bodyIllustration.setImageDrawable(
            ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.illustration_boy_calibration
            )
        )
        deviceIllustration.setImageDrawable(
            ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.illustration_boy_device
            )
        )

        rl_placeholder.addView(handIllustration, relativeLayoutParams)
        rl_placeholder.addView(bodyIllustration, relativeLayoutParams)
        rl_placeholder.addView(deviceIllustration, relativeLayoutParams)

        // On low-RAM devices the illustrations are still added but stay still.
        if (!activityManager.isLowRamDevice) {
            // The hand slides from one offset above to rest and rotates from 5 degrees to 0 over
            // 1500 ms. It then reverses and repeats for as long as it runs.
            val hand = ObjectAnimator.ofPropertyValuesHolder(
                handIllustration,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -bodyOffset, 0F),
                PropertyValuesHolder.ofFloat(View.ROTATION, 5F, 0F)
            )
            hand.duration = 1500
            hand.repeatCount = ValueAnimator.INFINITE
            hand.repeatMode = ValueAnimator.REVERSE
            hand.start()

            // The body has the same timing as the hand, so both move in step, but it travels only
            // half as far.
            val body = ObjectAnimator.ofPropertyValuesHolder(
                bodyIllustration,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -bodyOffset * 0.5F, 0F)
            )
            body.duration = 1500
            body.repeatCount = ValueAnimator.INFINITE
            body.repeatMode = ValueAnimator.REVERSE
            body.start()
        }

        /**
         * Set buttons
         */
        bt_confirm.setOnClickListener {
            // The host is cast with as?, so a host of another type, or a name not listed here,
            // makes the tap do nothing.
            when (parentActivity) {
                "myopiaControlActivity" -> {
                    (lifecycleActivity as? MyopiaControlActivity)?.changeStep(2)
                }
                "visualAcuityActivity" -> {
                    (lifecycleActivity as? VisualAcuityActivity)?.changeStep(2)
                }
                "readingGlassesActivity" -> {
                    (lifecycleActivity as? ReadingGlassesActivity)?.changeStep(2)
                }
            }
        }

        /**
         * Steps
         */
        if (parentActivity == "readingGlassesActivity" || quickBinocularMode) {
            // The step row is hidden for the reading-glasses host or in quick binocular mode.
            // Otherwise the calibration step is shown as the selected one.
            ll_myopia_steps?.hide()
        } else {
            tv_myopia_step_calibration.isSelected = true
        }
    }

    /**
     * With the ?. call, nothing happens while the button view is not available.
     */
    fun isConnected() {
        bt_confirm?.isEnabled = true
    }

    fun isDisconnected() {
        bt_confirm?.isEnabled = false
    }

    companion object {
        private const val ARG_QUICK_BINOCULAR_MODE = "quickBinocularMode"
        private const val ARG_PARENT = "parentActivity"

        /**
         * quickBinocularMode defaults to false. The parent string must match one of the names
         * checked in the click handler.
         */
        fun newInstance(
            parentActivity: String,
            quickBinocularMode: Boolean = false
        ): FragmentMyopiaCalibration {
            val fragment = FragmentMyopiaCalibration()
            val args = Bundle()

            args.putString(ARG_PARENT, parentActivity)
            args.putBoolean(ARG_QUICK_BINOCULAR_MODE, quickBinocularMode)

            fragment.arguments = args

            return fragment
        }

        const val ARG_TAG = "fragmentMyopiaCalibration"
    }
}
