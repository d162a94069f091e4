/*
 * This fragment is the opening screen of an eye check: a two-page question pager with tab dots, a
 * continue button, a heading and icon picked by the host activity's check type, and a line saying
 * when the last check was. It reads and writes state on the hosting ActivityEyeCheck. Page answers
 * arrive through answerListener, which sets the two answered flags, stores measurement and
 * correction types on the activity, and then calls configureButton to enable and label the button
 * for the current page. Continue moves from page 0 to page 1, and on page 1 starts the check, or
 * shows a dialog for a reading glasses check when the profile is too young.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.StyledDialog
import com.google.android.material.tabs.TabLayoutMediator

class FragmentEyeCheckStart : Fragment() {
    companion object {
        const val ARG_TAG: String = "fragmentEyeCheckStart"
        /**
         * The age must be strictly greater than this, so a profile age of 38 gets the too-young
         * dialog and 39 starts the check.
         */
        const val READING_GLASSES_MINIMUM_AGE: Int = 38

        fun newInstance(): FragmentEyeCheckStart {
            return FragmentEyeCheckStart()
        }
    }

     /**
      * Set to true by answers 101, 102 and 301 and cleared by 302; it gates the button on both
      * pages.
      */
     var answeredFirstQuestion: Boolean = false
     /**
      * Set to true by answers 201 and 202; the button on page 1 needs it as well as the first
      * flag.
      */
     var answeredSecondQuestion: Boolean = false

    // Views of the inflated layout; null while no view exists
    private val viewPagerQuestions: ViewPager2?
        get() = view?.findViewById(R.id.vp_questions)
    private val tlQuestions: TabLayout?
        get() = view?.findViewById(R.id.tl_questions)
    private val btContinue: Button?
        get() = view?.findViewById(R.id.bt_continue)
    private val ivCheckIcon: ImageView?
        get() = view?.findViewById(R.id.iv_check_icon)
    private val tvCheckHeading: TextView?
        get() = view?.findViewById(R.id.tv_check_heading)
    private val tvExplanation: TextView?
        get() = view?.findViewById(R.id.tv_question_explanation)
    private val tvLastCheckDate: TextView?
        get() = view?.findViewById(R.id.tv_last_check_date)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_eye_check_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // If the host is not an ActivityEyeCheck, the whole setup below is skipped, leaving the
        // pager without an adapter and the button without a click listener.
        val activity = activity as? ActivityEyeCheck
        activity?.let { eco ->

            updateLastCheckDate(eco.daysSinceLastCheck)

            // The pager tags its pages "f" + position and restores them itself when this view is
            // recreated, so those pages are reused; the answer listener and birthday then reach
            // the pages shown.
            fun page(position: Int, questionId: Int) =
                childFragmentManager.findFragmentByTag("f$position") as? QuestionViewPagerItem
                    ?: QuestionViewPagerItem.newInstance(questionId)

            // The reading glasses check starts with question 2 instead of question 0
            val viewPagerItems: ArrayList<QuestionViewPagerItem> = if (eco.eyeCheckType == 1){
                arrayListOf(
                    page(0, 2),
                    page(1, 1)
                )
            }
            else {
                arrayListOf(
                    page(0, 0),
                    page(1, 1)
                )
            }


            // All pages are built before the adapter exists, so viewPagerItems[position] in the
            // callback below refers to the same instances the adapter shows.
            val viewPagerAdapter = QuestionViewPagerAdapter(
                viewPagerItems,
                childFragmentManager,
                lifecycle
            )

            viewPagerQuestions?.let {
                it.adapter = viewPagerAdapter
                // The answer listener is attached to a page when that page is selected, and
                // configureButton runs last so the button matches the new position and the current
                // flags.
                it.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)

                        val item = viewPagerItems[position]
                        item.setAnswerListener(answerListener)
                        // Question id 2 is the reading glasses first page, the only one that
                        // receives the profile birthday; every other page resets the explanation
                        // text to the generic prompt.
                        if (item.questionId == 2){
                            item.setDateOfBirthString(eco.profileBirthday)
                            tvExplanation?.setText(getString(R.string.reading_glasses_check_explanation))
                        }
                        else {
                            tvExplanation?.setText(getString(R.string.choose_option_to_see_explanation))
                        }

                        configureButton()

                    }
                })

                // The strategy leaves every tab without text or icon, and the mediator keeps the
                // tab selection in sync with the pager.
                tlQuestions?.let { tabLayout ->
                    TabLayoutMediator(tabLayout, it, object :
                        TabLayoutMediator.TabConfigurationStrategy{
                        override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                        }

                    }).attach()
                }
            }

            btContinue?.let {
                // Sets the starting state before any page callback; configureButton adjusts it
                // later.
                it.isEnabled = answeredFirstQuestion
                it.setOnClickListener {

                    // Falls back to position 0 if the pager view is missing, which makes the
                    // button advance rather than start.
                    val currentPosition = viewPagerQuestions?.currentItem ?: 0
                    when (currentPosition) {

                        0 -> {
                            viewPagerQuestions?.setCurrentItem(1, true)
                        }

                        1 -> {
                            if (eco.eyeCheckType == 1){
                                // For example, a profile age of 45 starts the check, while 38 or
                                // 30 shows the dialog instead.
                                if (eco.profileAge > READING_GLASSES_MINIMUM_AGE){
                                    eco.checkPermissionsAndStart()
                                    // start test
                                }
                                else {

                                    // The lambda passed here finishes the host activity.
                                    StyledDialog(
                                        eco,
                                        2,
                                        { eco.finish() },
                                        getString(R.string.too_young_for_presbyopia_title),
                                        getString(R.string.too_young_for_presbyopia_message),
                                        getString(R.string.got_it),
                                        )
                                }


                            }
                            else {
                                eco.checkPermissionsAndStart()
                            }
                        }
                    }
                }
            }

            // Check types other than 0, 1 and 2 leave the icon and heading as the layout defines
            // them.
            when (eco.eyeCheckType) {
                0 -> {
                    ivCheckIcon?.let {
                        it.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.svg_myopia_check, null)
                        )
                    }
                    tvCheckHeading?.setText(getString(R.string.myopia_check))
                }

                1 -> {
                    ivCheckIcon?.let {
                        it.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.svg_reading_glasses, null)
                        )
                    }
                    tvCheckHeading?.setText(getString(R.string.reading_glasses))
                }

                2 -> {
                    ivCheckIcon?.let {
                        it.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.svg_visual_acuity, null)
                        )
                    }
                    tvCheckHeading?.setText(getString(R.string.visual_acuity))
                }
                else -> {}
            }
        }
    }



    /**
     * Picks the wording from the day count: above 1 formats the number, e.g. 5 gives x_days_ago
     * with 5 inside last_check_date; 1 gives yesterday, 0 gives today, and any negative value
     * gives never.
     */
    fun updateLastCheckDate(daysSinceLastCheck: Int){

        if (daysSinceLastCheck > 1) {
            tvLastCheckDate?.setText(getString(R.string.last_check_date, getString(R.string.x_days_ago, daysSinceLastCheck)))
        }
        else if (daysSinceLastCheck == 1) {
            tvLastCheckDate?.setText(getString(R.string.last_check_date, getString(R.string.yesterday)))
        }
        else if (daysSinceLastCheck == 0){
            tvLastCheckDate?.setText(getString(R.string.last_check_date, getString(R.string.today)))
        }
        else {
            tvLastCheckDate?.setText(getString(R.string.last_check_date, getString(R.string.never)))
        }
    }

    /**
     * Page 0 needs only the first answer, page 1 needs both, so returning to page 0 can re-enable
     * the button; positions other than 0 and 1 leave it unchanged.
     */
    fun configureButton(){

        btContinue?.let {

            val currentPosition = viewPagerQuestions?.currentItem ?: 0
            when (currentPosition) {
                0 -> {
                    it.isEnabled = answeredFirstQuestion
                    it.setText(getString(R.string.do_continue))

                }
                1 -> {
                    it.isEnabled = answeredFirstQuestion && answeredSecondQuestion
                    it.setText(getString(R.string.text_begin))
                }
            }
        }

    }

    /**
     * Answer codes group by their hundreds digit: 1xx are the first question, 2xx the second
     * question, 3xx control the first-page flag and paging. Unknown codes change nothing, but
     * configureButton still runs. Nothing happens if the host is not an ActivityEyeCheck.
     */
    val answerListener = object : QuestionViewPagerItem.AnswerInterface {
        override fun onUserAnswered(answer: Int) {
            (activity as? ActivityEyeCheck)?.let { eco ->
                when (answer){

                    // Question one answers

                    102 -> {
                        answeredFirstQuestion = true
                        eco.measurementType = "home_with_doctor"
                        tvExplanation?.setText(getString(R.string.with_doctor_explanation))
                    }

                    101 -> {
                        answeredFirstQuestion = true
                        eco.measurementType = "home_alone"
                        tvExplanation?.setText(getString(R.string.home_alone_explanation))
                    }

                    // Question two answers

                    202 -> {

                        // For check type 0 the correction type goes through
                        // ActivityMyopiaCheck.updateCorrectionType, and only when the host is that
                        // subtype; the other types set correctionType directly. The answered flag
                        // is set in every case, including unknown check types.
                        when (eco.eyeCheckType){
                            0 -> {
                                tvExplanation?.setText(getString(R.string.uncorrected_myopia_check))
                                (activity as? ActivityMyopiaCheck)?.let {
                                    it.updateCorrectionType(0)
                                }
                            }
                            1 -> {
                                tvExplanation?.setText(getString(R.string.uncorrected_reading_glasses))
                                eco.correctionType = 0
                            }
                            2 -> {
                                tvExplanation?.setText(getString(R.string.uncorrected_visual_acuity))
                                eco.correctionType = 0
                            }
                        }
                        answeredSecondQuestion = true
                    }

                    201 -> {

                        when (eco.eyeCheckType){
                            0 -> {
                                tvExplanation?.setText(getString(R.string.best_corrected_myopia_check))
                                (activity as? ActivityMyopiaCheck)?.let {
                                    it.updateCorrectionType(1)
                                }
                            }
                            1 -> {
                                tvExplanation?.setText(getString(R.string.best_corrected_reading_glasses))
                                eco.correctionType = 1
                            }
                            2 -> {
                                tvExplanation?.setText(getString(R.string.best_corrected_visual_acuity))
                                eco.correctionType = 1
                            }
                        }
                        answeredSecondQuestion = true
                    }

                    301 -> {
                        // The page change fires onPageSelected before the flag is set, so the
                        // button may briefly use the old flag; the configureButton call after the
                        // when block corrects it.
                        viewPagerQuestions?.setCurrentItem(1, true)
                        answeredFirstQuestion = true
                    }

                    302 -> {
                        // Clearing the flag disables continue on both pages until a first-question
                        // answer arrives again.
                        answeredFirstQuestion = false
                    }
                }

                configureButton()
            }
        }

        // Opens profile editing with the activity's profile; the birthday is pushed to the pager
        // again in onResume when the user comes back.
        override fun onUserRequestedEditAge() {
            (activity as? ActivityEyeCheck)?.let { eco ->
                eco.navigateToProfileEdit(eco.profile)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as? ActivityEyeCheck
        activity?.let {
            // Only the reading glasses check shows the birthday; its question-2 page sits at
            // position 0, so the edited birthday is refreshed there when this fragment resumes.
            if (it.eyeCheckType == 1){
                val viewPager = view?.findViewById<ViewPager2>(R.id.vp_questions)
                if (viewPager != null) {
                    val viewPagerAdapter: QuestionViewPagerAdapter? = viewPager?.adapter as? QuestionViewPagerAdapter
                    viewPagerAdapter?.setDateOfBirthString(0, it.profileBirthday)
                }
            }
        }
    }
}
