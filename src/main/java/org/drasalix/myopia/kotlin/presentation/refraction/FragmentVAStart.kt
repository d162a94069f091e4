/*
 * Drives the start screen of the visual acuity check inside VisualAcuityActivity. It resets and
 * labels the shared layout, then collects two answers: where the measurement happens and whether
 * the user wears correction. Each answer goes to the activity as soon as it is tapped. When a
 * reference clinical acuity exists, both questions are shown one at a time and the user can flip
 * between them by tapping the question text; otherwise home_alone is preset and only the
 * correction question appears. The begin button is recomputed from the selection state after every
 * answer, the activity can re-evaluate or force it off through isConnected and isDisconnected, and
 * pressing it hands off to the activity's checkPermissionsAndStart.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show

class FragmentVAStart : Fragment() {

    companion object {
        const val ARG_TAG = "fragmentVAStart"
        /**
         * Step ids passed to changeStep. 0 is also the default of questionToShowOnResume and
         * currentQuestion, so the location question is the start step unless onViewCreated changes
         * it.
         */
        const val STEP_QUESTION_WHERE_YOU_ARE = 0
        const val STEP_QUESTION_CORRECTION = 1

        fun newInstance() = FragmentVAStart()
    }

    /**
     * Step that onResume switches to. It is set to the correction step only when no reference
     * acuity exists and is not changed afterwards, so every resume goes back to that step.
     */
    private var questionToShowOnResume: Int = 0
    /**
     * Step last applied by changeStep, read by the question-text listener to choose the other
     * step.
     */
    private var currentQuestion: Int = 0
    /**
     * Copied from the activity in onViewCreated; decides whether the location listeners, the
     * question toggle and the arrow drawables are set up at all.
     */
    private var isReferenceVisualAcuityAvailable = false
    /**
     * Set once the user taps the question text. From then on a location pick no longer jumps to
     * the correction question, so a user who went back is not pushed forward again.
     */
    private var userInteractedWithArrows = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_myopia_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (lifecycleActivity as? VisualAcuityActivity)?.apply {
            // Resets to a blank state: no choice is selected, and begin stays disabled until
            // beginButtonEnabledState finds both answers.
            view.findViewById<Button>(R.id.bt_begin)?.isEnabled = false
            view.findViewById<ImageButton>(R.id.bt_corrected)?.isSelected = false
            view.findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected = false
            view.findViewById<ImageButton>(R.id.bt_with_doctor)?.isSelected = false
            view.findViewById<ImageButton>(R.id.bt_home_alone)?.isSelected = false
            view.findViewById<LinearLayout>(R.id.ll_selection_age)?.hide()
            view.findViewById<ImageView>(R.id.iv_check_icon)?.apply {
                setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.svg_reading_glasses, null))
            }
            view.findViewById<TextView>(R.id.tv_check_heading)?.apply {
                text = getString(R.string.visual_acuity)
            }
            view.findViewById<TextView>(R.id.tv_check_explanation)?.apply {
                text = getString(R.string.eye_check_repeat_every_month)
            }

            // The correction buttons act as a pair: tapping one clears the other, sends 1 for
            // corrected or 0 for uncorrected to the activity, then recomputes begin.
            requireView().findViewById<ImageButton>(R.id.bt_corrected).apply {
                setOnClickListener {
                    (lifecycleActivity as VisualAcuityActivity).updateCorrectionType(1)
                    requireView().findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected = false
                    it?.isSelected = true
                    requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled =
                            beginButtonEnabledState()
                }
            }
            requireView().findViewById<ImageButton>(R.id.bt_uncorrected).apply {
                setOnClickListener {
                    (lifecycleActivity as VisualAcuityActivity).updateCorrectionType(0)
                    requireView().findViewById<ImageButton>(R.id.bt_corrected)?.isSelected = false
                    it?.isSelected = true
                    requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled =
                            beginButtonEnabledState()
                }
            }
            isReferenceVisualAcuityAvailable = isReferenceClinicalVisualAcuityAvailable()
            if (isReferenceVisualAcuityAvailable) {
                // The location buttons follow the same pair pattern, but they report a measurement
                // type string instead of a number.
                requireView().findViewById<ImageButton>(R.id.bt_with_doctor).apply {
                    setOnClickListener {
                        (lifecycleActivity as VisualAcuityActivity).updateMeasurementType("home_with_doctor")
                        requireView().findViewById<ImageButton>(R.id.bt_home_alone)?.isSelected = false
                        it?.isSelected = true
                        // Auto-advances after a location pick; for example, the first tap on
                        // home_alone switches the view to step 1, unless the user has already used
                        // the arrow.
                        if (!userInteractedWithArrows) {
                            changeStep(STEP_QUESTION_CORRECTION)
                        }
                        requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled =
                                beginButtonEnabledState()
                    }
                }
                requireView().findViewById<ImageButton>(R.id.bt_home_alone).apply {
                    setOnClickListener {
                        (lifecycleActivity as VisualAcuityActivity).updateMeasurementType("home_alone")
                        requireView().findViewById<ImageButton>(R.id.bt_with_doctor)?.isSelected = false
                        it?.isSelected = true
                        if (!userInteractedWithArrows) {
                            changeStep(STEP_QUESTION_CORRECTION)
                        }
                        requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled =
                                beginButtonEnabledState()
                    }
                }
                // Tapping the question text toggles the steps, from 0 to 1 and from 1 to 0, based
                // on currentQuestion.
                requireView().findViewById<TextView>(R.id.tv_question).setOnClickListener {
                    userInteractedWithArrows = true
                    if (currentQuestion == STEP_QUESTION_WHERE_YOU_ARE) {
                        changeStep(STEP_QUESTION_CORRECTION)
                    } else if (currentQuestion == STEP_QUESTION_CORRECTION) {
                        changeStep(STEP_QUESTION_WHERE_YOU_ARE)
                    }
                }
            } else {
                // Without a reference acuity the location question is skipped. home_alone is
                // preselected and reported to the activity, so begin only waits for a correction
                // answer, and onResume opens on the correction step.
                questionToShowOnResume = STEP_QUESTION_CORRECTION
                requireView().findViewById<ImageButton>(R.id.bt_home_alone)?.isSelected = true
                (lifecycleActivity as? VisualAcuityActivity)?.updateMeasurementType("home_alone")
            }

            val daysSinceLastCheck = getDaysSinceLastCheck()
            updateLastCheckDate(daysSinceLastCheck)

            // Begin leaves the permission checks and the start of the test to the activity.
            view.findViewById<Button>(R.id.bt_begin)?.apply {
                setOnClickListener {
                    checkPermissionsAndStart()
                }
            }
        }
    }

    /**
     * Maps the day count to a label. Values above 1 use the x-days-ago format, so 5 fills in 5; 1
     * gives yesterday and 0 gives today. Any negative value falls through to never.
     */
    fun updateLastCheckDate(daysSinceLastCheck: Int) {
        if(daysSinceLastCheck > 1) {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                    getString(R.string.last_check_date, getString(R.string.x_days_ago, daysSinceLastCheck))
        } else if(daysSinceLastCheck == 1) {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                    getString(R.string.last_check_date, getString(R.string.yesterday))
        } else if(daysSinceLastCheck == 0) {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                    getString(R.string.last_check_date, getString(R.string.today))
        } else {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                    getString(R.string.last_check_date, getString(R.string.never))
        }
    }

    /**
     * Called from outside; re-enables begin only if both answers are still selected.
     */
    fun isConnected() {
        requireView().findViewById<Button>(R.id.bt_begin)?.apply {
            isEnabled = beginButtonEnabledState()
        }
    }

    /**
     * Forces begin off regardless of selections; a later selection tap recomputes the state and
     * may enable it again.
     */
    fun isDisconnected() {
        requireView().findViewById<Button>(R.id.bt_begin)?.apply {
            isEnabled = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the start step on every resume, which also resets currentQuestion, so the
        // question-text toggle continues from that step.
        changeStep(questionToShowOnResume)
    }

    private fun beginButtonEnabledState(): Boolean {
        // True only when one location button and one correction button are selected. A view that
        // is not found counts as unselected because of the == true comparisons.
        if ((requireView().findViewById<ImageButton>(R.id.bt_with_doctor)?.isSelected == true ||
                        requireView().findViewById<ImageButton>(R.id.bt_home_alone)?.isSelected == true)
                        && (requireView().findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected == true ||
                        requireView().findViewById<ImageButton>(R.id.bt_corrected)?.isSelected == true))
            return true

        return false
    }

    // Shows the question for the given step; the arrow icon lets the user switch questions
    private fun changeStep(toStep: Int) {
        // Any other value matches no branch, so the layouts stay as they are while currentQuestion
        // still takes that value.
        when (toStep) {
            STEP_QUESTION_WHERE_YOU_ARE -> {
                requireView().findViewById<LinearLayout>(R.id.ll_selection_selfie)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_correction)?.hide()
                requireView().findViewById<TextView>(R.id.tv_question).text = getText(R.string.where_you_are)
                // The arrow is set only when both questions exist: a forward arrow at the end of
                // step 0 and a back arrow at the start of step 1, each pointing to the other
                // question.
                if (isReferenceVisualAcuityAvailable) {
                    requireView().findViewById<TextView>(R.id.tv_question).setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ResourcesCompat.getDrawable(resources,
                                    R.drawable.ic_arrow_forward,
                                    null),
                            null
                    )
                }
            }
            STEP_QUESTION_CORRECTION -> {
                requireView().findViewById<LinearLayout>(R.id.ll_selection_selfie)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_correction)?.show()
                requireView().findViewById<TextView>(R.id.tv_question).text = getText(R.string.are_you_wearing_correction)
                if (isReferenceVisualAcuityAvailable) {
                    requireView().findViewById<TextView>(R.id.tv_question).setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(resources,
                                    R.drawable.ic_arrow_back,
                                    null),
                            null,
                            null,
                            null
                    )
                }
            }
        }
        currentQuestion = toStep
    }
}
