/*
 * Runs one eye's myopia distance test. It sets up a line stimulus from the reference refraction
 * that the host MyopiaControlActivity supplies, then guides the user through two steps driven by
 * face-distance callbacks. First the user moves away until the averaged distance passes
 * fogInDistance, which switches to the move-closer step. Pressing confirm then turns the current
 * averaged distance into a quarter-rounded sphere and passes it to the activity. All distances are
 * in millimetres. The distance callback writes the shared fields and the confirm handler reads
 * them.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlin.math.abs
import kotlin.math.roundToInt
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.DistanceMarker
import org.drasalix.myopia.java.ui.MyopiaView
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.MeanFloat
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Refraction

/**
 * Every call to the activity goes through a safe cast on lifecycleActivity, so under any other
 * host those calls are skipped and the fallback values below apply.
 */
class FragmentMyopiaMeasurement : Fragment() {

    companion object {
        fun newInstance() = FragmentMyopiaMeasurement()
        const val ARG_TAG = "fragmentMyopiaMeasurement"

        /**
         * 700 mm, passed to DistanceMarker.init as its reference length.
         */
        private const val ARMS_LENGTH = 7.0f * 100f

        /**
         * Offsets added to the sphere in the confirm handler: LCA_RED when stimulusColor is 1,
         * LCA_BLUE otherwise.
         */
        private const val LCA_RED = -0.15f
        private const val LCA_BLUE = 0.7f

        /**
         * Upper limit on the stimulus acuity used when no reference refraction exists.
         */
        private const val VA_INITIAL = 0.8f

        /**
         * currentStep starts at STEP_MOVE_CLOSER, but onViewCreated switches it to STEP_MOVE_AWAY
         * straight away.
         */
        private const val STEP_MOVE_AWAY = 0
        private const val STEP_MOVE_CLOSER = 1
    }

    private lateinit var refraction: Refraction
    private var stimulusAxis = 0
    private var stimulusColor = 0
    /**
     * Set to 0, 1 or 2 by updateConfiguration and passed unchanged to verifyMeasurementAndProceed.
     */
    private var verifySturm = 0
    /**
     * Distance in mm that the user must exceed during the move-away step. updateConfiguration
     * overwrites it with 500, 1000 or 1500.
     */
    private var fogInDistance = 14.0f * 100f
    private var visualAcuity = 1.0f
    private var stimulusLCA = LCA_BLUE
    private var whichEye = ""
    private var currentStep = STEP_MOVE_CLOSER
    /**
     * Seeded with 300 mm. Each face distance is pushed in, and the result is kept in
     * currentMeanDistance for the marker, the line width and the confirm handler.
     */
    private val meanDistance = MeanFloat(5, 30.0f * 10.0f)
    private var currentMeanDistance = 30.0f * 10.0f
    /**
     * Stays 1.0 until onViewCreated derives it from the display density.
     */
    private var maxVisualAcuityDueToScreenDensityLimitation = 1.0f

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_myopia_measurement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateConfiguration()

        requireView().findViewById<DistanceMarker>(R.id.dm_current)?.init(
            ARMS_LENGTH, (lifecycleActivity as? MyopiaControlActivity)?.displayHeight ?: 1080
        )

        // Without the activity, ppi falls back to 300, which gives a cap of 1.2. A display of 260
        // ppi gives 0.8, and 240 ppi gives 0.65.
        val ppi = (lifecycleActivity as? MyopiaControlActivity)?.displayDPI ?: 300f
        maxVisualAcuityDueToScreenDensityLimitation = when {
            ppi >= 300 -> 1.2f
            ppi >= 250 -> 0.8f
            ppi >= 225 -> 0.65f
            else -> 0.5f
        }

        // confirm
        requireView().findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
            // isConnected can enable the button in either step, so this check keeps a press during
            // the move-away step from doing anything.
            if (currentStep == STEP_MOVE_CLOSER) {
                (lifecycleActivity as? MyopiaControlActivity)?.apply {

                    // Diopters from millimetres. For example, 500 mm with the blue offset gives
                    // -2.0 + 0.7 = -1.3 before roundToQuarter.
                    val sphere = Refraction.roundToQuarter(
                        -1000.0f / currentMeanDistance + stimulusLCA
                    )

                    Utils.Log("Distance: $currentMeanDistance, sphere: $sphere, LCA: $stimulusLCA")

                    verifyMeasurementAndProceed(whichEye, sphere, currentMeanDistance, verifySturm)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tv_debug)?.visibility = View.GONE

        (lifecycleActivity as? MyopiaControlActivity)?.apply {
            setShareDistanceInterface(shareDistanceInterface)
            engageHighFPS()
        }

        // Every session starts in the move-away step, whichever step was active before.
        changeStep(STEP_MOVE_AWAY)
    }

    /**
     * Reads the current eye (falling back to "os") and its reference refraction, then chooses the
     * stimulus type, colour, axis, acuity and fog distance for the view.
     */
    private fun updateConfiguration() {
        whichEye = (lifecycleActivity as? MyopiaControlActivity)?.currentEye ?: "os"

        refraction = (lifecycleActivity as? MyopiaControlActivity)?.getReferenceClinicalRefraction(whichEye)
            ?: Refraction.empty()
        Utils.Log(refraction.toString())
        // With no reference refraction, a type 1 stimulus is shown at angle 0 with the blue offset
        // and a 1500 mm fog distance. The visualAcuity and stimulusColor fields keep their earlier
        // values.
        if (refraction.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_explanation)?.setText(
                getString(R.string.can_see_three_lines_all_directions)
            )

            requireView().findViewById<MyopiaView>(R.id.mv_myopia)
                ?.setVisualAcuity(maxVisualAcuityDueToScreenDensityLimitation.coerceAtMost(VA_INITIAL))

            requireView().findViewById<MyopiaView>(R.id.mv_myopia)?.setLineColor(0)
            requireView().findViewById<MyopiaView>(R.id.mv_myopia)?.setStimulusType(1)
            requireView().findViewById<MyopiaView>(R.id.mv_myopia)?.setAngle(0.0f)
            verifySturm = 0
            stimulusLCA = LCA_BLUE
            fogInDistance = 15.0f * 100f
        } else {
            val sphCyl = refraction.sphCyl.toFloat()


            // The reference acuity is scaled by 0.8 and clamped to 0.2 at the bottom and the
            // density cap at the top. For example, 1.0 gives 0.8, or 0.65 on a 240 ppi display.
            visualAcuity = (0.8f * refraction.visualAcuity).coerceAtLeast(0.2f)
                .coerceAtMost(maxVisualAcuityDueToScreenDensityLimitation)
            verifySturm = 0
            // Bands of sphCyl pick the fog distance. For example, -2.0 falls in the -2.75 to -1.75
            // band and gets 500 mm with colour 0.
            if (sphCyl >= -0.5) {
                stimulusColor = 0
                stimulusAxis = refraction.getAxs()
                fogInDistance = 15.0f * 100f
            } else if (-1.75 <= sphCyl && sphCyl < -0.5) {
                stimulusColor = 0
                stimulusAxis = refraction.getAxs()
                fogInDistance = 10.0f * 100f
            } else if (-2.75 <= sphCyl && sphCyl < -1.75) {
                stimulusColor = 0
                stimulusAxis = refraction.getAxs()
                fogInDistance = 5.0f * 100f
            } else if (-4.0f <= sphCyl && sphCyl < -2.75) {
                stimulusColor = 1
                stimulusAxis = refraction.getAxs()
                fogInDistance = 5.0f * 100f

            } else if (sphCyl < -4.0f) {
                val sph = refraction.sph.toFloat()
                if (sph >= -0.5) {
                    stimulusColor = 0
                    verifySturm = 1
                    stimulusAxis = refraction.getAxs(45)
                    fogInDistance = 10.0f * 100f
                } else if (-1.5 <= sph && sph < -0.5) {
                    stimulusColor = 0
                    verifySturm = 2
                    stimulusAxis = refraction.getAxs(90)
                    fogInDistance = 10.0f * 100f
                } else if (-2.75 <= sph && sph < -1.5) {
                    stimulusColor = 0
                    verifySturm = 2
                    stimulusAxis = refraction.getAxs(90)
                    fogInDistance = 5.0f * 100f
                } else if (sph < -2.75) {
                    stimulusColor = 1
                    verifySturm = 2
                    stimulusAxis = refraction.getAxs(90)
                    fogInDistance = 5.0f * 100f
                }
            }
            // Colour 1, and with it the red offset, comes only from the -4.0 to -2.75 sphCyl band
            // or from sph below -2.75.
            if (stimulusColor == 0) {
                stimulusLCA = LCA_BLUE
            } else {
                stimulusLCA = LCA_RED
            }

            // When the cylinder is within 0.05 of zero, the axis chosen above is replaced by the
            // empty refraction's getAxs(90).
            if (abs(refraction.cylinder) <= 0.05) {
                stimulusAxis = Refraction.empty().getAxs(90)
            }

            requireView().findViewById<MyopiaView>(R.id.mv_myopia)?.setLineColor(stimulusColor)
            requireView().findViewById<MyopiaView>(R.id.mv_myopia)?.setVisualAcuity(visualAcuity)
            requireView().findViewById<MyopiaView>(R.id.mv_myopia)?.setStimulusType(0)
            requireView().findViewById<MyopiaView>(R.id.mv_myopia)?.setAngle(stimulusAxis.toFloat())
            requireView().findViewById<TextView>(R.id.tv_explanation)?.setText(getString(R.string.can_see_three_lines))
        }
    }

    private var moveCloserIllustrationDisappearCountdown = 0

    /**
     * Registered with the activity in onViewCreated and called once per face detection.
     */
    private val shareDistanceInterface = object : MyopiaControlActivity.ShareDistanceInterface {
        override fun onFaceDetected(distance: Float) {
            // The averaged distance, marker position and line width are updated on every callback,
            // whatever the step.
            currentMeanDistance = meanDistance.pushAndGet(distance)

            requireView().findViewById<DistanceMarker>(R.id.dm_current)?.move(currentMeanDistance)
            requireView().findViewById<MyopiaView>(R.id.mv_myopia)
                ?.setLineWidthFromFaceDistance(currentMeanDistance)

            when (currentStep) {
                STEP_MOVE_AWAY -> {
                    requireView().findViewById<DistanceMarker>(R.id.dm_current)?.apply {
                        saySomething(String.format(Localization.gcl(), "%3.0f cm", currentMeanDistance / 10.0f))
                    }
                    // The comparison is strict, so sitting exactly at the fog distance keeps the
                    // move-away step.
                    if (currentMeanDistance > fogInDistance) {
                        changeStep(STEP_MOVE_CLOSER)
                    }
                }
                STEP_MOVE_CLOSER -> {
                    requireView().findViewById<ImageView>(R.id.iv_animation)?.apply {
                        if (visibility == View.VISIBLE) {
                            // This counts callbacks below the fog distance, not consecutive ones.
                            // Moving back beyond it does not reset the count, and the 45th such
                            // callback hides the illustration and the header.
                            if (currentMeanDistance < fogInDistance) {
                                moveCloserIllustrationDisappearCountdown++
                                if (moveCloserIllustrationDisappearCountdown >= 45) {
                                    hide()
                                    requireView().findViewById<TextView>(R.id.tv_header_top)?.hide()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the button, marker, header and illustration first, and records the new step last.
     */
    private fun changeStep(step: Int) {
        when (step) {
            STEP_MOVE_AWAY -> {
                requireView().findViewById<Button>(R.id.bt_confirm)?.apply {
                    isEnabled = false
                }
                requireView().findViewById<DistanceMarker>(R.id.dm_current)?.apply {
                    visibility = View.VISIBLE
                    sayNothing()
                }
                requireView().findViewById<TextView>(R.id.tv_header_top)?.apply {
                    show()
                    // For example, a fog distance of 1500 mm is shown as 150 cm.
                    text = String.format(
                        Localization.gcl(),
                        getString(R.string.move_away_to_cm),
                        (fogInDistance / 10.0f).roundToInt()
                    )
                    setTextColor(requireContext().getColor(R.color.white))
                }
                requireView().findViewById<ImageView>(R.id.iv_animation)?.apply {
                    show()
                    setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.anim_illustration_move_away))
                    (drawable)?.apply {
                        animateDrawable(this)
                    }
                }
            }

            STEP_MOVE_CLOSER -> {
                // Resetting here makes each entry into this step need 45 fresh near callbacks
                // before the illustration hides.
                moveCloserIllustrationDisappearCountdown = 0
                requireView().findViewById<Button>(R.id.bt_confirm)?.apply {
                    isEnabled = true
                }
                requireView().findViewById<DistanceMarker>(R.id.dm_current)?.apply {
                    sayNothing()
                }
                requireView().findViewById<TextView>(R.id.tv_header_top)?.apply {
                    show()
                    text = getString(R.string.move_closer)
                    setTextColor(requireContext().getColor(R.color.green))
                }
                requireView().findViewById<ImageView>(R.id.iv_animation)?.apply {
                    show()
                    setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.anim_illustration_move_closer))
                    (drawable)?.apply {
                        animateDrawable(this)
                    }
                }
            }
        }
        currentStep = step
    }

    /**
     * Enables confirm regardless of step. The step check in the click listener decides whether a
     * press counts.
     */
    fun isConnected() {
        requireView().findViewById<Button>(R.id.bt_confirm)?.apply {
            isEnabled = true
        }
    }

    /**
     * Disables confirm. A later changeStep to the move-closer step or a call to isConnected
     * enables it again.
     */
    fun isDisconnected() {

        requireView().findViewById<Button>(R.id.bt_confirm)?.apply {
            isEnabled = false
        }
    }

    /**
     * The cast requires an AnimationDrawable, and any other drawable throws ClassCastException.
     * Frames fade in and out over 500 ms.
     */
    private fun animateDrawable(d: Drawable) {
        (d as AnimationDrawable).apply {
            setEnterFadeDuration(500)
            setExitFadeDuration(500)
            start()
        }
    }

    /**
     * onResume runs after onViewCreated, so this second call picks up the density-based acuity cap
     * and any change of eye in the activity.
     */
    override fun onResume() {
        super.onResume()

        updateConfiguration()
    }

}
