/*
 * Runs the reading-distance measurement: the host ActivityEyeCheck starts its camera with
 * shareDistanceInterface, and each face distance, passed through meanDistance, resizes the quote
 * stimulus, moves the distance marker and drives a small step machine. After the optional tutorial
 * the user stays in STEP_MOVE_CLOSER until nearer than 250 mm. In STEP_MOVE_AWAY they move back
 * and press confirm. The confirm click turns the current distance into a reading sphere and hands
 * it, with the stimulus acuity and textSizeLevel, to ActivityReadingGlasses. The camera callback,
 * click handlers and changeStep share currentStep, currentMeanDistance and textSizeLevel.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import java.util.ArrayList
import java.util.concurrent.ThreadLocalRandom
import org.drasalix.myopia.R
import org.drasalix.myopia.java.camera.CameraPreviewTextureView
import org.drasalix.myopia.java.ui.DistanceMarker
import org.drasalix.myopia.java.ui.EyeCheckInstructionsView
import org.drasalix.myopia.java.ui.ScalingTextView
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.MeanFloat
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Refraction

class FragmentEyeCheckReading : Fragment() {
    private var currentStep = 0
    /**
     * Set when STEP_MOVE_CLOSER starts; the switch to STEP_MOVE_AWAY waits until more than 3
     * seconds after it.
     */
    var startTimestamp:Long = 0
    /**
     * Diopter offset chosen from the stimulus colour in applyInterfaceConfigToUI and added to the
     * reading sphere on confirm.
     */
    private var stimulusLCA = 0f
    /**
     * Held in 0..3 by the enabled state that updateTextSizeIndicator gives ib_plus and ib_minus;
     * each level adds TEXT_SIZE_INCREMENT_LOGMAR to the stimulus size.
     */
    private var textSizeLevel = 0  // 0 - small, 3 - large
    private val meanDistance = MeanFloat(5, 300f)
    /**
     * In millimetres, like MOVE_CLOSER_DISTANCE; the marker label divides it by 10 for
     * centimetres.
     */
    private var currentMeanDistance = 300f
    private var displayDPI = 300f
    private var displayHeightPx = 1920
    /**
     * Set when STEP_MOVE_AWAY starts; the text size selector stays hidden until more than 10
     * seconds after it.
     */
    var moveAwayTimestamp: Long = 0


    private val quotes: ArrayList<CharSequence> = ArrayList(5)
    private var currentQuote: CharSequence = ""
    private val shareDistanceInterface: ActivityEyeCheck.ShareDistanceInterface = object : ActivityEyeCheck.ShareDistanceInterface {
        override fun onFaceDetected(distance: Float, leftEyeOpen: Float?, rightEyeOpen: Float?) {
            // requireView throws when the fragment has no view, for instance on a camera callback
            // after the view is gone; the catch only prints the stack trace.
            try {
                // update mean distance
                currentMeanDistance = meanDistance.pushAndGet(distance)
                // Runs in every step, so the stimulus and marker follow the face even while the
                // tutorial keeps the step at STEP_INIT.
                requireView().findViewById<ScalingTextView?>(R.id.stv_stimulus)?.setTextSizeFromFaceDistance(currentMeanDistance, true)
                requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.move(currentMeanDistance)

                // change behaviour based on step
                when (currentStep) {
                    STEP_INIT -> {

                    }
                    STEP_MOVE_CLOSER -> {
                        // update screen
                        requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.saySomething(getString(R.string.format_distance_cm, (currentMeanDistance/10f).toInt()), true)

                        // check distance and trigger next step
                        if (currentMeanDistance < MOVE_CLOSER_DISTANCE && Localization.secondsSince(startTimestamp) > 3) {
                            // Reached only below 250 mm and after more than 3 seconds in this
                            // step; until then the instructions and their subtitle are re-shown on
                            // every frame.
                            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)?.hideView(0)
                            changeStep(STEP_MOVE_AWAY)
                        } else {
                            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)?.showView(0)
                            // Integer division: 250 / 10 gives 25 cm.
                            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)?.setSubtitle(getString(R.string.start_from_cm, MOVE_CLOSER_DISTANCE/10), 0)
                        }
                    }

                    STEP_MOVE_AWAY -> {
                        requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.sayNothing()
                        // Re-enabled on each frame because onFaceLost disables the button whenever
                        // the face is lost.
                        requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = true

                        if (currentMeanDistance > 455f && Localization.secondsSince(moveAwayTimestamp) > 10) {
                            // Shown only beyond 455 mm and more than 10 seconds into this step;
                            // nothing in this code hides it again.
                            requireView().findViewById<LinearLayout?>(R.id.ll_text_size_selector)?.show()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onFaceLost() {
            // Uses view?. instead of requireView, so with no view this does nothing.
            view?.findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eye_check_reading_glasses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before a quote is picked below, so the stimulus only gets a chosen quote when
        // onResume calls this again.
        applyInterfaceConfigToUI()
        if (context != null) {
            quotes.add(getText(R.string.quote_einstein_1))
            quotes.add(getText(R.string.quote_einstein_2))
            quotes.add(getText(R.string.quote_einstein_3))
            quotes.add(getText(R.string.quote_einstein_4))
            quotes.add(getText(R.string.quote_einstein_5))

            // nextInt's upper bound is exclusive, so any of the five quotes can be picked.
            currentQuote = quotes[ThreadLocalRandom.current().nextInt(0, quotes.size)]
        }
        val hostActivity = activity
        if (hostActivity is ActivityEyeCheck) {
            // Keeps the 1920 default when the activity returns null.
            displayHeightPx = hostActivity.getDisplayHeight() ?: displayHeightPx
            displayDPI = resources.displayMetrics.xdpi


            requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.setOnClickListener(View.OnClickListener {
                // Does nothing outside STEP_MOVE_AWAY or when the host is not
                // ActivityReadingGlasses.
                if (currentStep == STEP_MOVE_AWAY) {
                    val hostActivity = activity
                    if (hostActivity is ActivityReadingGlasses) {
                        // 1000 divided by the distance in mm is the screen's dioptric distance: at
                        // 400 mm it is 2.5, so the sphere is 0 before the LCA, and at 500 mm it
                        // becomes (2.5 - 2) * 1.6667, about 0.83.
                        var readingSphere = 2.5f - 1000f / currentMeanDistance
                        readingSphere *= 1.66666666666666666666f
                        readingSphere += stimulusLCA

                        Utils.Log("Distance: $currentMeanDistance, reading sphere: $readingSphere")


                        requireView().findViewById<ScalingTextView?>(R.id.stv_stimulus)?.let {
                            (hostActivity as ActivityReadingGlasses).verifyMeasurementAndProceed(readingSphere, it.getVisualAcuity(), textSizeLevel)
                        }
                    }
                }
            })


            requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.init(700f, displayHeightPx)
            // Sets the indicator, button states and stimulus size for level 0 before the selector
            // is hidden.
            updateTextSizeIndicator()
            requireView().findViewById<LinearLayout?>(R.id.ll_text_size_selector)?.hide()

            requireView().findViewById<CameraPreviewTextureView?>(R.id.atv_camera_preview)?.let {
                // From here on the host's camera path calls onFaceDetected and onFaceLost.
                hostActivity.initializeAndStartCamera(it, shareDistanceInterface)
            }

            requireView().findViewById<EyeCheckInstructionsView?>(R.id.eciv_instructions)?.let {
                it.alpha = 0f

                // With the tutorial on, currentStep stays STEP_INIT until its confirm button, so
                // the 3-second move-closer timer starts only after it is dismissed.
                if (App.sharedPreferencesManager.showReadingGlassesTutorial) {
                    it.showView(4)
                    it.setViewInteractionInterface(object : EyeCheckInstructionsView.ViewInteractionInterface {
                        override fun onConfirmButtonPressed() {
                            it.hideView()
                            changeStep(STEP_MOVE_CLOSER)
                        }
                    })
                } else {
                    changeStep(FragmentEyeCheckReading.STEP_MOVE_CLOSER)
                    it.hide()
                }
            }


            requireView().findViewById<AppCompatImageButton?>(R.id.ib_plus)?.setOnClickListener {     // increase stimulus size
                // The post-increment compares the old value; since ib_plus is disabled at level 3,
                // clicks only come from levels 0 to 2 and give 1 to 3.
                if (textSizeLevel++ > 3) {
                    textSizeLevel = 3
                }
                updateTextSizeIndicator()
            }

            requireView().findViewById<AppCompatImageButton?>(R.id.ib_minus)?.setOnClickListener {    // decrease stimulus size
                // The same holds downward: ib_minus is disabled at 0, so clicks go from 1..3 to
                // 0..2.
                if (textSizeLevel-- < 0) {
                    textSizeLevel = 0
                }
                updateTextSizeIndicator()
            }
        }
    }


    private fun applyInterfaceConfigToUI() {
        if (activity is ActivityEyeCheck) {
            val activity: ActivityEyeCheck? = activity as? ActivityEyeCheck
            // Only "blueOnBlack" selects the 0.7 offset; any other colour gives 0.
            if (activity?.stimulusColor == "blueOnBlack") {
                stimulusLCA = 0.7f
                requireView().findViewById<ScalingTextView?>(R.id.stv_stimulus)?.setTextColor(0)
            } else {
                stimulusLCA = 0f // in diopters
                requireView().findViewById<ScalingTextView?>(R.id.stv_stimulus)?.setTextColor(2)
            }
            requireView().findViewById<ScalingTextView?>(R.id.stv_stimulus)?.setText(currentQuote)
            // Resets the stimulus to the base size without textSizeLevel; updateTextSizeIndicator
            // adds the level step.
            requireView().findViewById<ScalingTextView?>(R.id.stv_stimulus)?.setVisualAcuity(Refraction.logMarToDecimal(TEXT_SIZE_LOGMAR))
            // Hidden on every call, onResume included; only changeStep(STEP_MOVE_AWAY) shows it.
            requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.hide()
        }
    }

    /**
     * Updates the UI for the new step before storing it; a value that matches no step is stored
     * with no UI change.
     */
    fun changeStep(step: Int) {
        when (step) {
            STEP_INIT -> { }

            STEP_MOVE_CLOSER -> {
                requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = false
                requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.hide()
                requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.show()
                requireView().findViewById<DistanceMarker?>(R.id.distanceMarker)?.sayNothing()
                startTimestamp = System.currentTimeMillis()
            }

            STEP_MOVE_AWAY -> {
                requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = true
                requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.show()
                moveAwayTimestamp = System.currentTimeMillis()
            }
        }
        currentStep = step
    }


    private fun updateTextSizeIndicator() {
        // Levels 0 to 3 map to svg_level_1 to svg_level_4; any other value falls back to
        // svg_level_1.
        requireView().findViewById<ImageView?>(R.id.iv_text_size_indicator)?.setImageDrawable(when (textSizeLevel) {
            1 -> ResourcesCompat.getDrawable(resources, R.drawable.svg_level_2, null)
            2 -> ResourcesCompat.getDrawable(resources, R.drawable.svg_level_3, null)
            3 -> ResourcesCompat.getDrawable(resources, R.drawable.svg_level_4, null)
            else -> ResourcesCompat.getDrawable(resources, R.drawable.svg_level_1, null)     // includes textLevel == 0
        })

        requireView().findViewById<AppCompatImageButton?>(R.id.ib_plus)?.isEnabled = textSizeLevel < 3
        requireView().findViewById<AppCompatImageButton?>(R.id.ib_minus)?.isEnabled = textSizeLevel > 0

        // For example, level 2 gives 0.65 + 2 * 0.1 = 0.85 logMAR, which
        // Refraction.logMarToDecimal converts for the stimulus.
        requireView().findViewById<ScalingTextView?>(R.id.stv_stimulus)?.setVisualAcuity(Refraction.logMarToDecimal(TEXT_SIZE_LOGMAR + textSizeLevel * TEXT_SIZE_INCREMENT_LOGMAR))
    }

    override fun onResume() {
        super.onResume()
        applyInterfaceConfigToUI()
    }

    fun isConnected() {
        requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = true
    }

    fun isDisconnected() {
        // In STEP_MOVE_AWAY the next detected face turns the button back on.
        requireView().findViewById<AppCompatButton?>(R.id.bt_confirm)?.isEnabled = false
    }

    companion object {
        private const val STEP_INIT = 0
        private const val STEP_MOVE_CLOSER = 1
        private const val STEP_MOVE_AWAY = 2
        /**
         * Compared with currentMeanDistance; 250 mm is the 25 cm shown in the subtitle.
         */
        private const val MOVE_CLOSER_DISTANCE = 250  // in mm

        private const val TEXT_SIZE_LOGMAR = 0.65f
        private const val TEXT_SIZE_INCREMENT_LOGMAR = 0.1f
        const val ARG_TAG = "fragmentReadingMeasurement"
        /**
         * Takes no arguments; all state is set up in the view lifecycle methods.
         */
        fun newInstance(): FragmentEyeCheckReading {
            return FragmentEyeCheckReading()
        }
    }
}
