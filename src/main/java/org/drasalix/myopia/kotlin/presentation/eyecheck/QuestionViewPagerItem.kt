/*
 * One page of the eye-check question pager. Every page inflates the same layout, and the question
 * id stored in the fragment arguments decides which of three selection groups is visible and which
 * prompt is shown. Taps on the answer buttons and the age checkbox become numeric answer codes
 * passed to the listener given through setAnswerListener. Taps on the calendar button or the date
 * text ask that listener to edit the age instead. setDateOfBirthString calls requireView, so it
 * may only be used after onViewCreated, and it changes nothing except on the age page.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show

class QuestionViewPagerItem : Fragment() {
    companion object {
        const val ARG_TAG = "eyeCheckQuestionViewPagerItem"
        const val QUESTION_WHERE_ARE_YOU = 0
        const val QUESTION_CORRECTION = 1
        const val QUESTION_CONFIRM_AGE = 2
        private const val KEY_QUESTION_ID = "pageId"

        /**
         * The question id goes into the arguments bundle rather than a field, so a fragment
         * rebuilt by the system reads it again in onCreate.
         */
        fun newInstance(questionId: Int = QUESTION_WHERE_ARE_YOU): QuestionViewPagerItem {
            val questionViewPagerItem = QuestionViewPagerItem()
            val pageData = Bundle()
            pageData.putInt(KEY_QUESTION_ID, questionId)
            questionViewPagerItem.arguments = pageData
            return questionViewPagerItem
        }

        /**
         * The hundreds digit of each answer code is the question id plus one: question 0 gives 101
         * or 102, question 1 gives 201 or 202, and question 2 gives 301 or 302.
         */
        const val ANSWER_HOME_ALONE = 101
        const val ANSWER_WITH_DOCTOR = 102
        const val ANSWER_CORRECTED = 201
        const val ANSWER_UNCORRECTED = 202
        const val ANSWER_AGE_CONFIRMED = 301
        const val ANSWER_AGE_UNCONFIRMED = 302
    }

    /**
     * The listener is not saved with the fragment, so after recreation it is null until set again,
     * and answers given before then go nowhere.
     */
    private var answerListener: AnswerInterface? = null
    var questionId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the key is absent, getInt returns 0, which is QUESTION_WHERE_ARE_YOU.
        if (arguments != null) questionId = requireArguments().getInt(KEY_QUESTION_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_eye_check_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view starts with nothing selected or checked, whatever the previous view
        // showed.
        requireView().findViewById<ImageButton>(R.id.bt_corrected)?.isSelected = false
        requireView().findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected = false
        requireView().findViewById<ImageButton>(R.id.bt_with_doctor)?.isSelected = false
        requireView().findViewById<ImageButton>(R.id.bt_home_alone)?.isSelected = false
        requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.isChecked = false

        // An id outside 0 to 2 matches no branch, so the groups keep their layout visibility and
        // the prompt keeps its layout text.
        when(questionId) {
            QUESTION_WHERE_ARE_YOU -> {
                requireView().findViewById<LinearLayout>(R.id.ll_selection_correction)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_selfie)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_age)?.hide()
                requireView().findViewById<TextView>(R.id.tv_question)?.text = getString(R.string.where_you_are)
            }
            QUESTION_CORRECTION -> {
                requireView().findViewById<LinearLayout>(R.id.ll_selection_correction)?.show()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_selfie)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_age)?.hide()
                requireView().findViewById<TextView>(R.id.tv_question)?.text = getString(R.string.choose_eye_check_type)
            }
            QUESTION_CONFIRM_AGE -> {
                requireView().findViewById<LinearLayout>(R.id.ll_selection_correction)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_selfie)?.hide()
                requireView().findViewById<LinearLayout>(R.id.ll_selection_age)?.show()
                requireView().findViewById<TextView>(R.id.tv_question)?.text = getString(R.string.confirm_your_age)
            }
        }

        // Each pair of buttons acts as a two-way choice: a tap selects the tapped button, clears
        // its partner, and then reports the matching code.
        requireView().findViewById<ImageButton>(R.id.bt_corrected).setOnClickListener { b ->
            b?.isSelected = true
            requireView().findViewById<ImageButton>(R.id.bt_uncorrected)?.isSelected = false
            answerListener?.onUserAnswered(ANSWER_CORRECTED)
        }

        requireView().findViewById<ImageButton>(R.id.bt_uncorrected).setOnClickListener { b ->
            b?.isSelected = true
            requireView().findViewById<ImageButton>(R.id.bt_corrected)?.isSelected = false
            answerListener?.onUserAnswered(ANSWER_UNCORRECTED)
        }

        requireView().findViewById<ImageButton>(R.id.bt_with_doctor).setOnClickListener { b ->
            b?.isSelected = true
            requireView().findViewById<ImageButton>(R.id.bt_home_alone)?.isSelected = false
            answerListener?.onUserAnswered(ANSWER_WITH_DOCTOR)
        }

        requireView().findViewById<ImageButton>(R.id.bt_home_alone).setOnClickListener { b ->
            b?.isSelected = true
            requireView().findViewById<ImageButton>(R.id.bt_with_doctor)?.isSelected = false
            answerListener?.onUserAnswered(ANSWER_HOME_ALONE)
        }

        // The click listener runs after the checkbox toggles, so a tap that checks it reports 301
        // and a tap that unchecks it reports 302.
        requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.setOnClickListener { b ->
            if ((b as CheckBox).isChecked) answerListener?.onUserAnswered(ANSWER_AGE_CONFIRMED)
            else answerListener?.onUserAnswered(ANSWER_AGE_UNCONFIRMED)
        }

        // The calendar button and the date text lead to the same callback, so either can be used
        // to change the age.
        requireView().findViewById<ButtonCircular>(R.id.bt_calendar)?.setOnClickListener {
            answerListener?.onUserRequestedEditAge()
        }

        requireView().findViewById<TextView>(R.id.tv_dob)?.setOnClickListener {
            answerListener?.onUserRequestedEditAge()
        }
    }

    /**
     * The host sets this listener to receive answer codes from the companion constants and
     * requests to edit the age.
     */
    interface AnswerInterface {
        fun onUserAnswered(answer: Int)
        fun onUserRequestedEditAge()
    }

    fun setAnswerListener(listener: AnswerInterface) {
        answerListener = listener
    }

    fun setDateOfBirthString(dob: String) {
        // An empty string disables the checkbox and shows the unknown text, so the age cannot be
        // confirmed without a date. Enabling it does not change whether it is checked.
        if (questionId == QUESTION_CONFIRM_AGE) {
            if (dob.isNotEmpty()) {
                requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.isEnabled = true
                requireView().findViewById<TextView>(R.id.tv_dob)?.text = dob
            } else {
                requireView().findViewById<CheckBox>(R.id.cb_confirm_age)?.isEnabled = false
                requireView().findViewById<TextView>(R.id.tv_dob)?.text = getString(R.string.unknown)
            }
        }
    }
}
