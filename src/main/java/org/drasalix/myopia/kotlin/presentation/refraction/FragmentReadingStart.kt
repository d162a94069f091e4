/*
 * Runs the start screen of the reading-glasses check. It inflates the layout, clears the selection
 * state and wires listeners that switch between an age-confirmation panel and a correction-choice
 * panel, and that decide when the begin button is enabled. The host ReadingGlassesActivity
 * supplies the profile age, birthday and days since the last check. It also receives the
 * correction type and the navigation and start requests. onResume reloads the age and birthday on
 * every resume and then shows the step held in questionToShowOnResume, so changes made on the
 * profile screen appear when the user returns.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show

class FragmentReadingStart : Fragment() {

    private var isReferenceRefractionAvailable = false
    /**
     * Becomes true the first time the question header is tapped and is never reset. After that,
     * checking the age box no longer moves the screen to the correction question.
     */
    private var userInteractedWithArrows = false

    /**
     * Holds the visible step. changeStep writes it as its last action, and the header listener
     * reads it to decide which way to toggle.
     */
    private var currentQuestion = STEP_QUESTION_AGE
    /**
     * Starts as STEP_QUESTION_AGE (2), copied from currentQuestion's initial value. onResume
     * passes it to changeStep.
     */
    private var questionToShowOnResume = currentQuestion

    /**
     * Profile age in years, loaded in onResume. A value of 0 keeps begin disabled through
     * beginButtonEnabledState. The begin click also compares it with MINIMUM_AGE.
     */
    var age = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_myopia_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every listener below uses this captured activity. If the host is not a
        // ReadingGlassesActivity, the method returns before wiring anything, and the layout stays
        // inert.
        val activity = lifecycleActivity as? ReadingGlassesActivity ?: return

        // Ensure the begin button is disabled initially.
        requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled = false

        // Ensure the selection buttons are deselected initially.
        requireView().findViewById<ImageButton>(R.id.bt_corrected)?.isSelected = false
        requireView().findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected = false
        requireView().findViewById<ImageButton>(R.id.bt_with_doctor)?.isSelected = false
        requireView().findViewById<ImageButton>(R.id.bt_home_alone)?.isSelected = false

        // Set up check icon.
        requireView().findViewById<ImageView>(R.id.iv_check_icon)?.setImageDrawable(ResourcesCompat.getDrawable(resources,
            R.drawable.svg_reading_glasses,
            null))

        // Set up check title.
        requireView().findViewById<TextView>(R.id.tv_check_heading)?.text =
            getString(R.string.reading_glasses)

        // Set up check subtitle.
        requireView().findViewById<TextView>(R.id.tv_check_explanation)?.text =
            getString(R.string.reading_glasses_check_explanation)

        // One shared listener, so that both the calendar button and the date-of-birth text open
        // profile editing, where the birthday read in onResume is set.
        val buttonProfileEdit = object : View.OnClickListener {
            override fun onClick(view: View?) {
                activity.navigateToEditProfile()
            }
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_calendar)?.setOnClickListener(buttonProfileEdit)
        requireView().findViewById<TextView>(R.id.tv_dob)?.setOnClickListener(buttonProfileEdit)

        requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                // Checking the box advances to the correction question only until the user has
                // used the header arrow. Unchecking never changes the step. The begin state is
                // recomputed in both cases.
                if ((view as CheckBox).isChecked && !userInteractedWithArrows) {
                    changeStep(STEP_QUESTION_CORRECTION)
                }
                requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled =
                    beginButtonEnabledState()
            }
        })

        //Set up correction button - CORRECTED
        requireView().findViewById<ImageButton>(R.id.bt_corrected)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    (lifecycleActivity as ReadingGlassesActivity).updateCorrectionType(1)
                    requireView().findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected = false
                    view?.isSelected = true
                    requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled =
                        beginButtonEnabledState()
                }
            })

        //Set up correction button - UNCORRECTED
        requireView().findViewById<ImageButton>(R.id.bt_uncorrected).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (lifecycleActivity as ReadingGlassesActivity).updateCorrectionType(0)
                requireView().findViewById<ImageButton>(R.id.bt_corrected)?.isSelected = false
                view?.isSelected = true
                requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled = beginButtonEnabledState()
            }
        })

        isReferenceRefractionAvailable = activity.isReferenceClinicalRefractionAvailable()

        // The question header works as the arrow control. Each tap flips between the two steps,
        // and changeStep draws a forward arrow on the age step and a back arrow on the correction
        // step.
        requireView().findViewById<TextView>(R.id.tv_question)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                userInteractedWithArrows = true
                when (currentQuestion) {
                    STEP_QUESTION_CORRECTION -> {
                        changeStep(STEP_QUESTION_AGE)
                    }

                    STEP_QUESTION_AGE -> {
                        changeStep(STEP_QUESTION_CORRECTION)
                    }
                }
            }
        })

        updateLastCheckDate(activity.getDaysSinceLastCheck())

        requireView().findViewById<Button>(R.id.bt_begin)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The limit is inclusive. For example, age 38 opens the dialog, whose action
                // aborts and returns home, while age 39 goes on to checkPermissionsAndStart.
                if (age <= MINIMUM_AGE) {
                    StyledDialog(activity, 2, {
                        activity.abortAndGoHome()
                    }, getString(R.string.too_young_for_presbyopia_title), getString(R.string.too_young_for_presbyopia_message), getString(R.string.got_it))
                } else {
                    activity.checkPermissionsAndStart()
                }
            }
        })
    }

    /**
     * Picks the phrase from the day count. For example, 5 gives the days-ago text with 5, 1 gives
     * yesterday, 0 gives today, and any negative value gives never. requireView throws if no view
     * exists, so this must only be called while the view is alive.
     */
    fun updateLastCheckDate(daysSinceLastCheck: Int) {
        if (daysSinceLastCheck > 1) {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                getString(R.string.last_check_date, getString(R.string.x_days_ago, daysSinceLastCheck))
        } else if (daysSinceLastCheck == 1) {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                getString(R.string.last_check_date, getString(R.string.yesterday))
        } else if (daysSinceLastCheck == 0) {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                getString(R.string.last_check_date, getString(R.string.today))
        } else {
            requireView().findViewById<TextView>(R.id.tv_last_check_date)?.text =
                getString(R.string.last_check_date, getString(R.string.never))
        }
    }

    /**
     * Recomputes the begin state rather than forcing it on, so begin stays off if no correction is
     * selected, the age is 0 or the age box is unchecked.
     */
    fun isConnected() {
        requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled = beginButtonEnabledState()
    }

    /**
     * Forces begin off whatever the selections are.
     */
    fun isDisconnected() {
        requireView().findViewById<Button>(R.id.bt_begin)?.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        val activity = lifecycleActivity as? ReadingGlassesActivity ?: return

        // Reloaded on every resume so that an age edited on the profile screen takes effect here.
        age = activity.getProfileAge()

        val dob = activity.getProfileBirthday()
        // With no birthday, the age checkbox is disabled and the date text shows the unknown
        // label.
        if (dob.isNotEmpty()) {
            requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.isEnabled = true
            requireView().findViewById<TextView>(R.id.tv_dob)?.text = dob
        } else {
            requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.isEnabled = false
            requireView().findViewById<TextView>(R.id.tv_dob)?.text = getString(R.string.unknown)
        }

        changeStep(questionToShowOnResume)
    }

    // Beginning requires a correction choice, a known age and a confirmed age
    private fun beginButtonEnabledState(): Boolean {
        // Needs one of the two correction buttons selected, a nonzero age and a checked age box.
        // For example, corrected selected, age 45 and the box checked gives true, while the same
        // with age 0 gives false.
        return (requireView().findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected == true ||
                requireView().findViewById<ImageButton>(R.id.bt_corrected)?.isSelected == true) &&
                age != 0 &&
                requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.isChecked == true
    }

    /**
     * Shows exactly one of the age and correction panels, hides the selfie panel in both cases,
     * and sets the header text and arrow side. Any other step value changes no views but is still
     * stored in currentQuestion.
     */
    private fun changeStep(step: Int) {
        when (step) {
            STEP_QUESTION_AGE -> {
                 requireView().findViewById<LinearLayout>(R.id.ll_selection_selfie)?.hide()
                 requireView().findViewById<LinearLayout>(R.id.ll_selection_age)?.show()
                 requireView().findViewById<LinearLayout>(R.id.ll_selection_correction)?.hide()
                 requireView().findViewById<TextView>(R.id.tv_question)?.text = getText(R.string.confirm_your_age)
                 requireView().findViewById<TextView>(R.id.tv_question)?.setCompoundDrawablesWithIntrinsicBounds(null
                    ,
                    null,
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_forward, null)
                    ,
                    null)
            }
            STEP_QUESTION_CORRECTION -> {
                 requireView().findViewById<LinearLayout>(R.id.ll_selection_selfie)?.hide()
                 requireView().findViewById<LinearLayout>(R.id.ll_selection_age)?.hide()
                 requireView().findViewById<LinearLayout>(R.id.ll_selection_correction)?.show()
                 requireView().findViewById<TextView>(R.id.tv_question)?.text = getText(R.string.are_you_wearing_correction)
                 requireView().findViewById<TextView>(R.id.tv_question)?.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back, null)
                    ,
                    null,
                    null,
                    null)
            }
        }
        currentQuestion = step
    }

    companion object {
        /**
         * Highest age that is still refused when begin is pressed.
         */
        const val MINIMUM_AGE = 38

        /**
         * Step identifiers shared by changeStep, the header toggle and onResume.
         */
        const val STEP_QUESTION_CORRECTION = 1
        const val STEP_QUESTION_AGE = 2

        const val ARG_TAG = "fragmentReadingStart"

        /**
         * Takes no arguments. All state comes from the host activity during view creation and
         * resume.
         */
        fun newInstance(): FragmentReadingStart {
            val myFragment = FragmentReadingStart()
            return myFragment
        }
    }
}
