/*
 * Runs the distance-based myopia check for one eye. The camera reports face distance, and the user
 * first moves away past a fog-in distance, then moves closer until the stimulus is clear. The
 * distance at confirmation becomes a sphere value. applyInterfaceConfigToUI picks the stimulus
 * colour, axis, acuity and fog-in distance from the eye's reference refraction, and it runs on
 * view creation and again on every resume. shareDistanceInterface receives each face reading,
 * updates the views and moves currentStep forward through changeStep, and the confirm button hands
 * the converted distance to the hosting activity.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import org.drasalix.myopia.R
import org.drasalix.myopia.java.camera.CameraPreviewTextureView
import org.drasalix.myopia.java.ui.DistanceMarker
import org.drasalix.myopia.java.ui.EyeCheckInstructionsView
import org.drasalix.myopia.java.ui.MyopiaView
import org.drasalix.myopia.java.utils.MeanFloat
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Refraction
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class FragmentEyeCheckMyopia : Fragment() {

    companion object {
        const val ARG_TAG = "fragmentMyopiaMeasurement"
        /**
         * Starting visual acuity. With no reference refraction it is used directly; otherwise it
         * scales the reference acuity, so an acuity of 1.0 gives 0.8. Both results are capped by
         * maxVisualAcuityDueToScreenDensityLimitation.
         */
        private const val VA_INITIAL = 0.8f
        private const val ARMS_LENGTH = 700f
        /**
         * Step codes stored in currentStep; STEP_MOVE_AWAY is also passed as the view index to
         * EyeCheckInstructionsView.
         */
        private const val STEP_INIT = 0
        private const val STEP_MOVE_AWAY = 1
        private const val STEP_MOVE_CLOSER = 2

        fun newInstance(): FragmentEyeCheckMyopia { return FragmentEyeCheckMyopia() }
    }

    private var currentStep = STEP_INIT

    /**
     * Eye code read from the activity, "os" when none is given; it is passed on unchanged with the
     * measurement.
     */
    private var whichEye = ""
    private lateinit var refraction: Refraction
    private var stimulusAxis = 0
    private var stimulusColor = 0
    /**
     * Stays 0 for an empty reference or a sphCyl of -4.00 or above, and becomes 1 or 2 below that;
     * it is forwarded to verifyMeasurementAndProceed.
     */
    private var verifySturm = 0

    /** Distance where the target goes completely blurry. Distance to object in order to see max
     * blur. [millimeters] */
    private var fogInDistance = 1400f

    /** Longitudinal Chromatic Aberration, shift in myopia versus hyperopia due to different
     * refraction indexes for red and green/blue light. */
    private var stimulusLCA = 0.7f

    /**
     * Latest value returned by meanDistance, in millimetres; it feeds the line width, the marker,
     * the step tests and the final sphere. The 300 seed holds until the first face reading.
     */
    private var currentMeanDistance = 300f
    private val meanDistance = MeanFloat(5, currentMeanDistance)
    /**
     * Upper bound on every acuity set on the stimulus; it stays 1 until onViewCreated reads the
     * display DPI.
     */
    private var maxVisualAcuityDueToScreenDensityLimitation = 1f

    /** Display physical height in pixels. */
    private var displayHeightPx = 1920
    private var displayDPI = 300f

    private var showDistanceMarkerBalloon = true
    /**
     * Counts consecutive STEP_MOVE_CLOSER readings at or under 95% of fogInDistance; any reading
     * beyond that resets it to 0.
     */
    private var moveCloserCountdown = 0

    /**
     * Callbacks handed to the activity's camera; onFaceDetected drives the step transitions, so
     * the step only advances while a face is being seen.
     */
    private val shareDistanceInterface = object : ActivityEyeCheck.ShareDistanceInterface {
        override fun onFaceDetected(distance: Float, openLeftEye: Float?, openRightEye: Float?) {
            // requireView throws once the view is gone, so a reading that arrives after teardown
            // ends in the catch and is only printed.
            try {
                currentMeanDistance = meanDistance.pushAndGet(distance)

                requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.
                    setLineWidthFromFaceDistance(currentMeanDistance)
                requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.
                    move(currentMeanDistance)

                when (currentStep) {
                    STEP_MOVE_AWAY -> {
                        requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)
                            ?.saySomething(getString(R.string.format_distance_cm,
                                (currentMeanDistance / 10).toInt()), true)

                        // Example: with fogInDistance 1000 mm the mean must exceed 1000 mm. The
                        // step then switches once, and later readings take the STEP_MOVE_CLOSER
                        // branch.
                        if (currentMeanDistance > fogInDistance) { // User is at required distance
                            // Hide instructions and advance in step
                            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)
                                ?.hideView(STEP_MOVE_AWAY)
                            changeStep(STEP_MOVE_CLOSER)

                        } else { // User needs to move away
                            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)
                                ?.showView(STEP_MOVE_AWAY)
                            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)
                                ?.let {
                                    // Shows fogInDistance in whole centimetres; for example 1500
                                    // mm gives 150.
                                    it.setSubtitle(getString(R.string.start_from_cm,
                                        (fogInDistance / 10).toInt()), STEP_MOVE_AWAY)

                                    // If initial testing distance is large, show the bottom
                                    // explanation to better understand the initial distance
                                    if (fogInDistance >= 63 * 10) { // 63cm or more
                                        it.showBottomExplanation(STEP_MOVE_AWAY)
                                    }

                                }
                        }
                    }

                    STEP_MOVE_CLOSER -> {
                        // The balloon plays only on the first closer-step reading;
                        // applyInterfaceConfigToUI sets the flag back to true.
                        if (showDistanceMarkerBalloon) {
                            requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)
                                ?.sayGoodAndDisappear()
                            showDistanceMarkerBalloon = false
                        }
                        // With fogInDistance 1000 mm, a mean above 950 mm still counts as too far
                        // and restarts the count.
                        if (currentMeanDistance > fogInDistance * 0.95f) {
                            // User is not yet at required distance close enough
                            // Do not hide instructions, user still needs to move closer
                            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)
                                ?.apply {
                                    showView(0)
                                }
                            moveCloserCountdown = 0
                        } else {
                            // Close enough, remove instructions if we see them after 5 consecutive
                            // detections of being closer enough
                            moveCloserCountdown++

                            if (moveCloserCountdown >= 5) {
                                requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)
                                    ?.apply {
                                        // hideView runs only when alpha is exactly 1, so repeated
                                        // qualifying readings do not hide it again once it has
                                        // changed.
                                        if (alpha == 1f) {
                                            hideView(0)
                                        }
                                    }
                            }
                        }
                        // Re-enabled on every closer-step reading, which undoes onFaceLost as soon
                        // as a face returns.
                        requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled =
                            true
                    }

                    else -> { /* Not at this point */ }
                }

            } catch (e: java.lang.Exception) { e.printStackTrace() }
        }

        override fun onFaceLost() {
            // Uses the nullable view, so a loss reported after teardown does nothing.
            view?.findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the DPI cap below is computed, so this pass clamps acuity with the default
        // cap of 1. onResume, which follows, applies it again with the computed cap.
        applyInterfaceConfigToUI()

        // Retrieve interface reference
        (getActivity() as? ActivityEyeCheck)?.let { _activity ->

            // Initialize display
            _activity.getDisplayHeight()?.let { displayHeightPx = it }
            // Horizontal DPI selects the acuity cap; for example 260 dpi gives 0.8, and anything
            // under 225 gives 0.5.
            displayDPI = resources.displayMetrics.xdpi
            maxVisualAcuityDueToScreenDensityLimitation = when {
                displayDPI >= 300 -> 1.2f
                displayDPI >= 250 -> 0.8f
                displayDPI >= 225 -> 0.65f
                else -> 0.5f
            }

            // Initialize confirm button
            requireView().
                findViewById<AppCompatButton?>(R.id.bt_confirm)?.
                setOnClickListener {
                    // Clicks outside STEP_MOVE_CLOSER do nothing.
                    if (currentStep == STEP_MOVE_CLOSER) {
                        (getActivity() as? ActivityMyopiaCheck)?.let {

                            // Millimetres convert to diopters as -1000/d. For example, 400 mm
                            // gives -2.5, and with an LCA of 0.7 the value -1.8 is passed to
                            // roundToQuarter.
                            val calculatedSphericalPower =
                                -(1000 / currentMeanDistance)
                            val roundedDioptersPower =
                                Refraction.roundToQuarter(calculatedSphericalPower + stimulusLCA)
                            Utils.Log("Distance: $currentMeanDistance, sphere: $roundedDioptersPower, LCA: $stimulusLCA")

                            it.verifyMeasurementAndProceed(
                                whichEye = whichEye,
                                argSphere = roundedDioptersPower,
                                distance = currentMeanDistance,
                                verifySturm = verifySturm)

                        }
                    }
                }

            requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.
                init(ARMS_LENGTH, displayHeightPx)
            requireView().findViewById<TextView?>(R.id.tv_debug)?.hide()

            // Initialize camera
            requireView().findViewById<CameraPreviewTextureView?>(R.id.atv_camera_preview)?.
                let {
                // Starts face-distance updates. Readings that arrive while the step is still
                // STEP_INIT only update the line width and the marker.
                _activity.initializeAndStartCamera(it, shareDistanceInterface)
            }

            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)?.apply {
                // Starts transparent; the closer step hides it only once alpha is 1.
                alpha = 0f

                // Instruction view 3 is shown unless the current eye is "od". The move-away step
                // then starts only after its confirm button is pressed, so readings before that
                // leave the step at STEP_INIT.
                if (App.sharedPreferencesManager.showMyopiaTutorial &&
                    _activity.currentEye != "od"
                ) {
                    showView(3)
                    setViewInteractionInterface(object :
                        EyeCheckInstructionsView.ViewInteractionInterface {
                        override fun onConfirmButtonPressed() {
                            hideView()
                            changeStep(STEP_MOVE_AWAY)
                        }
                    })

                } else {
                    changeStep(STEP_MOVE_AWAY)
                    hide()
                }
            }
        }
    }

    /**
     * Initialize everything having into account the reference refraction of the current eye.
     */
    private fun applyInterfaceConfigToUI() {
        // Reads the eye and its reference refraction from ActivityMyopiaCheck. If the host is
        // another activity, "os", an empty refraction and correction type 0 are used.
        whichEye = (getActivity() as? ActivityMyopiaCheck)?.currentEye ?: "os"
        refraction = (getActivity() as? ActivityMyopiaCheck)?.
            getReferenceClinicalRefraction(whichEye) ?: Refraction.empty()

        val correctionType: Int = (getActivity() as? ActivityMyopiaCheck)?.correctionType ?: 0
        Utils.Log("Myopia measurement, getting reference refraction - SphCyl: ${refraction.sphCyl}, axis: ${refraction.getAxs()}")

        // With no reference, fixed defaults apply: colour 0, angle 0, LCA 0.7 and a 1500 mm fog-in
        // distance. correctionType 1 selects stimulus type 0; any other value selects type 1 with
        // the all-directions text.
        if (refraction.isEmpty()) {
            requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setVisualAcuity(
                kotlin.math.min(VA_INITIAL, maxVisualAcuityDueToScreenDensityLimitation)
            )
            requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setLineColor(0)
            requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setAngle(0f)
            verifySturm = 0
            stimulusLCA = 0.7f
            fogInDistance = 1500f

            if (correctionType == 1) {
                requireView().findViewById<TextView?>(R.id.tv_explanation)?.
                    text = getString(R.string.can_see_three_lines)
                requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setStimulusType(0)

            } else {
                requireView().
                    findViewById<TextView?>(R.id.tv_explanation)?.
                    text = getString(R.string.can_see_three_lines_all_directions)
                requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setStimulusType(1)
            }

        } else {
            val spherical = refraction.sphCyl

            // Reference acuity times 0.8, raised to at least 0.2 and then capped. Because the cap
            // is applied last, it wins even below 0.2; for example, acuity 1.0 with cap 0.65 gives
            // 0.65.
            val visualAcuity = min(max(refraction.visualAcuity * VA_INITIAL, 0.2f),
                maxVisualAcuityDueToScreenDensityLimitation)
            requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setVisualAcuity(visualAcuity)

            verifySturm = 0
            // Bands of sphCyl set colour and fog-in distance. -0.50 and above gives 1500 mm, down
            // to -1.75 gives 1000 mm, down to -2.75 gives 500 mm, and down to -4.00 switches to
            // colour 1 at 500 mm.
            if (spherical >= -0.50) {
                stimulusColor = 0
                stimulusAxis = refraction.getAxs()
                fogInDistance = 15 * 100f

            } else if ((-1.75) <= spherical && spherical < (-0.5)) {
                stimulusColor = 0
                stimulusAxis = refraction.getAxs()
                fogInDistance = 1000f

            } else if ((-2.75) <= spherical && spherical < (-1.75)) {
                stimulusColor = 0
                stimulusAxis = refraction.getAxs()
                fogInDistance = 500f

            } else if ((-4.00) <= spherical && spherical < (-2.75)) {
                stimulusColor = 1
                stimulusAxis = refraction.getAxs()
                fogInDistance = 500f

            } else if ((spherical < (-4.00))) {
                // Below -4.00 the sph value picks the band and verifySturm. For example, sph -1.0
                // gives verifySturm 2, the axis from getAxs(90) and 1000 mm.
                val sph = refraction.sph

                when {
                    sph >= -0.50 -> {
                        stimulusColor = 0
                        verifySturm = 1
                        stimulusAxis = refraction.getAxs(45)
                        fogInDistance = 1000f
                    }
                    (-1.50) <= sph && sph < (-0.50) -> {
                        stimulusColor = 0;
                        verifySturm = 2;
                        stimulusAxis = refraction.getAxs(90);
                        fogInDistance = 1000f;
                    }
                    (-2.75) <= sph && sph < (-1.50) -> {
                        stimulusColor = 0;
                        verifySturm = 2;
                        stimulusAxis = refraction.getAxs(90);
                        fogInDistance = 500f;
                    }
                    sph < (-2.75) -> {
                        stimulusColor = 1;
                        verifySturm = 2;
                        stimulusAxis = refraction.getAxs(90);
                        fogInDistance = 500f;
                    }
                }

            }

            // Colour 0 adds 0.7 D to the measured sphere at confirmation, and colour 1 subtracts
            // 0.15 D.
            stimulusLCA = if (stimulusColor == 0) 0.7f else -0.15f

            // A near-zero cylinder overrides whichever axis the bands chose.
            if (abs(refraction.cylinder) <= 0.05) { // Only spherical
                stimulusAxis = Refraction.empty().getAxs(90)
            }

            requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setLineColor(stimulusColor)
            requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setStimulusType(0)
            requireView().findViewById<MyopiaView?>(R.id.mv_myopia)?.setAngle(stimulusAxis.toFloat())
            requireView().findViewById<TextView?>(R.id.tv_explanation)?.
                text = getString(R.string.can_see_three_lines)
        }

        // Returns the layout to its move-away state; the bottom container reappears only in
        // STEP_MOVE_CLOSER. currentStep itself is not reset here.
        requireView().findViewById<LinearLayout?>(R.id.ll_bottom_container)?.hide()
        showDistanceMarkerBalloon = true
    }

    /**
     * Applies the UI for the new step and then records it. Step values other than the two handled
     * still update currentStep without touching the views.
     */
    fun changeStep(step: Int) {
        when (step) {
            STEP_MOVE_AWAY -> {
                requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = false
                requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.show()
                requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.sayNothing()
                requireView().findViewById<LinearLayout?>(R.id.ll_bottom_container)?.hide()
            }
            STEP_MOVE_CLOSER -> {
                // Entering the closer step restarts the five-reading count and enables confirm
                // immediately, before any closer reading arrives.
                moveCloserCountdown = 0
                requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = true
                requireView().findViewById<LinearLayout?>(R.id.ll_bottom_container)?.show()
            }
        }
        currentStep = step
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_eye_check_myopia, container, false)
    }

    /**
     * Enables the confirm button whatever the current step; the click handler still ignores
     * presses outside STEP_MOVE_CLOSER.
     */
    fun isConnected() {
        requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = true
    }

    fun isDisconnected() {
        requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled =
            false
    }

    override fun onResume() {
        super.onResume()

        // Re-reads the reference refraction on every resume, which resets the stimulus, the fog-in
        // distance and the balloon flag while keeping the current step and distance.
        applyInterfaceConfigToUI()
    }
}
