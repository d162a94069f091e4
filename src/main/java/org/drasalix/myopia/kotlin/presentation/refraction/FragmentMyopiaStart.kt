/*
 * Shows the start screen before a measurement. It asks where the user is and whether they wear
 * correction, and enables the begin button once both are answered. onViewCreated wires each choice
 * to the hosting MyopiaControlActivity, which records the correction and measurement types and
 * starts the measurement. changeStep swaps which question group is visible and records it in
 * currentQuestion. onResume reapplies questionToShowOnResume. When no reference refraction is
 * available, the location question is skipped and home alone is preselected.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_myopia_start.*

import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show

class FragmentMyopiaStart : Fragment() {

    /**
     * Set once the user taps the question text; from then on, picking a location no longer jumps
     * to the correction question by itself.
     */
    private var userInteractedWithArrows = false
    private var isReferenceRefractionAvailable = false
    /**
     * Read by the question-text tap handler to decide which way to toggle.
     */
    private var currentQuestion = STEP_QUESTION_WHERE_YOU_ARE
    /**
     * Stays at the location question unless no reference refraction is available, in which case
     * the correction question is shown on resume.
     */
    private var questionToShowOnResume = STEP_QUESTION_WHERE_YOU_ARE
    private var secretCounter = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_myopia_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (lifecycleActivity as? MyopiaControlActivity)?.let { control ->

            bt_begin?.isEnabled = false
            // All choices start cleared, so begin stays disabled until one button of each pair is
            // picked.
            bt_corrected?.isSelected = false
            bt_uncorrected?.isSelected = false
            bt_with_doctor?.isSelected = false
            bt_home_alone?.isSelected = false

            ll_selection_age?.hide()

            // Correction
            bt_corrected.setOnClickListener {
                (lifecycleActivity as MyopiaControlActivity).updateCorrectionType(1)
                // The two correction buttons act as a pair: selecting one deselects the other. The
                // activity receives 1 for corrected and 0 for uncorrected.
                bt_uncorrected?.isSelected = false
                it?.isSelected = true
                bt_begin?.isEnabled = beginButtonEnabledState()
            }
            bt_uncorrected.setOnClickListener {
                (lifecycleActivity as MyopiaControlActivity).updateCorrectionType(0)
                bt_corrected?.isSelected = false
                it?.isSelected = true
                bt_begin?.isEnabled = beginButtonEnabledState()
            }

            // reference refraction available?
            isReferenceRefractionAvailable = control.isReferenceClinicalRefractionAvailable()

            // Location buttons and the arrow toggle get listeners only when a reference refraction
            // exists.
            if (isReferenceRefractionAvailable) {
                bt_with_doctor.setOnClickListener {
                    (lifecycleActivity as MyopiaControlActivity).updateMeasurementType("home_with_doctor")
                    bt_home_alone?.isSelected = false
                    it?.isSelected = true
                    // Advances to the correction question only while the user has not navigated
                    // with the arrows.
                    if (!userInteractedWithArrows) {
                        changeStep(STEP_QUESTION_CORRECTION)
                    }
                    bt_begin?.isEnabled = beginButtonEnabledState()
                }
                bt_home_alone.setOnClickListener {
                    (lifecycleActivity as MyopiaControlActivity).updateMeasurementType("home_alone")
                    bt_with_doctor?.isSelected = false
                    it?.isSelected = true
                    if (!userInteractedWithArrows) {
                        changeStep(STEP_QUESTION_CORRECTION)
                    }
                    bt_begin?.isEnabled = beginButtonEnabledState()
                }

                // Tapping the question text flips between the two steps; changeStep sets the
                // matching arrow.
                tv_question?.setOnClickListener {
                    userInteractedWithArrows = true
                    when (currentQuestion) {
                        STEP_QUESTION_WHERE_YOU_ARE -> changeStep(STEP_QUESTION_CORRECTION)
                        STEP_QUESTION_CORRECTION -> changeStep(STEP_QUESTION_WHERE_YOU_ARE)
                    }
                }

            } else {
                // Location is fixed to home alone here, so the location buttons get no listeners
                // and resume opens on the correction question.
                questionToShowOnResume = STEP_QUESTION_CORRECTION
                bt_home_alone?.isSelected = true
                (lifecycleActivity as? MyopiaControlActivity)?.updateMeasurementType("home_alone")
            }

            // Fills the last-check label right away from the activity's day count.
            updateLastCheckDate(control.getDaysSinceLastCheck())
            // Start measurement
            bt_begin?.setOnClickListener {
                control.checkPermissionsAndStart()
            }

            // Tapping the copyright icon repeatedly reveals debug information
            bt_copyright?.setOnClickListener {
                // The post-increment compares the old value, so taps one to five see 0 to 4. The
                // sixth tap (old value 5) is the first to show debug info, and every later tap
                // does too, since the counter is never reset.
                if (secretCounter++ >= 5) {
                    (lifecycleActivity as? MyopiaControlActivity)?.showDebugInformation()
                }
            }

        }
    }

    /**
     * Example: 3 gives the days-ago text with 3, 1 gives yesterday, 0 gives today, and any
     * negative value gives never.
     */
    fun updateLastCheckDate(daysSinceLastCheck: Int) {
        when {
            daysSinceLastCheck > 1 -> tv_last_check_date?.text = getString(
                R.string.last_check_date,
                getString(R.string.x_days_ago, daysSinceLastCheck)
            )
            daysSinceLastCheck == 1 -> tv_last_check_date?.text = getString(
                R.string.last_check_date,
                getString(R.string.yesterday)
            )
            daysSinceLastCheck == 0 -> tv_last_check_date?.text = getString(
                R.string.last_check_date,
                getString(R.string.today)
            )
            else -> tv_last_check_date?.text = getString(
                R.string.last_check_date,
                getString(R.string.never)
            )
        }
    }

    /**
     * Recomputes from the current selections, so connecting does not enable begin before both
     * questions are answered.
     */
    fun isConnected() {
        bt_begin?.isEnabled =
            beginButtonEnabledState()
    }

    /**
     * Disables begin whatever is selected.
     */
    fun isDisconnected() {
        bt_begin?.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the screen returns to questionToShowOnResume rather than the
        // last question shown.
        changeStep(questionToShowOnResume)
    }

    /**
     * True only when one location button and one correction button are selected; a missing view
     * counts as unselected.
     */
    private fun beginButtonEnabledState(): Boolean {
        return ((bt_with_doctor?.isSelected == true || bt_home_alone?.isSelected == true) &&
                (bt_uncorrected?.isSelected == true || bt_corrected?.isSelected == true))
    }

    /**
     * A step other than the two constants changes no views but is still stored in currentQuestion.
     */
    private fun changeStep(step: Int) {
        when (step) {
            STEP_QUESTION_WHERE_YOU_ARE -> {
                ll_selection_selfie?.show()
                ll_selection_correction?.hide()
                tv_question?.text = getText(R.string.where_you_are)
                // The arrow is drawn only when toggling is possible; otherwise the compound
                // drawables are left as they were.
                if (isReferenceRefractionAvailable) {
                    tv_question?.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_forward, null),
                        null
                    )
                }
            }
            STEP_QUESTION_CORRECTION -> {
                ll_selection_selfie?.hide()
                ll_selection_correction?.show()
                tv_question?.text = getText(R.string.are_you_wearing_correction)
                if (isReferenceRefractionAvailable) {
                    tv_question?.setCompoundDrawablesWithIntrinsicBounds(
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back, null),
                        null,
                        null,
                        null
                    )
                }
            }
        }
        currentQuestion = step
    }

    companion object {
        const val ARG_TAG = "fragmentMyopiaStart"
        const val STEP_QUESTION_WHERE_YOU_ARE = 0
        const val STEP_QUESTION_CORRECTION = 1
        fun newInstance() = FragmentMyopiaStart()
    }

}
