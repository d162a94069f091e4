/*
 * Builds one onboarding page from its arguments: a title, a description and a stack of
 * illustration images whose set and animation are chosen by the page position. newInstance puts
 * the three values in a Bundle, onCreate reads them back into fields, and onViewCreated fills the
 * text views, creates the images and starts their animators. Positions 0 and 3 play one-shot
 * fade-in sequences, while positions 1 and 2 start endless loops. Only the loops are stored in
 * loopAnimators, so onDestroyView can cancel them. On low-RAM devices the images are added without
 * any animation.
 */
package org.drasalix.myopia.kotlin.presentation.onboarding

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.core.extensions.lifecycleActivity

class OnBoardingFragment: Fragment() {
    /**
     * Set only in onCreate when arguments exist. onViewCreated reads this field and description,
     * so the fragment must be created with arguments (as newInstance does), or the first read
     * throws.
     */
    private lateinit var title: String
    private lateinit var description: CharSequence
    /**
     * Selects the illustration set in onViewCreated: 0 to 3 each have a branch, and any other
     * value adds no images.
     */
    private var position: Int = 0
    /**
     * Holds only the infinitely repeating animators from positions 1 and 2. One-shot animators end
     * by themselves and are not tracked.
     */
    private val loopAnimators = mutableListOf<ObjectAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing key yields null here, and the non-null cast then throws. Both keys are
            // always written by newInstance.
            title = requireArguments().get(FRAGMENT_TITLE) as String
            description = requireArguments().get(FRAGMENT_TEXT) as CharSequence
            // getInt falls back to 0 for a missing key, which would show the first page's
            // illustration.
            position = requireArguments().getInt(FRAGMENT_POSITION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_title).text = title

        requireView().findViewById<TextView>(R.id.tv_text).text = description

        // Travel distance for every animation, converted from 10 dp to pixels. At density 2.0 this
        // gives translation = 20 px, so the half-steps used below are 10 px.
        val dpValue = 10f
        val translation = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpValue, resources.displayMetrics)

        // All four images get wrap-content size and are centered in the same parent. They
        // therefore overlap, and each later addView draws on top of the earlier ones. img4 is used
        // only by position 2.
        val img1 = ImageView(requireContext(), null)
        val img2 = ImageView(requireContext(), null)
        val img3 = ImageView(requireContext(), null)
        val img4 = ImageView(requireContext(), null)
        img1.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        img2.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        img3.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        img4.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)

        (img1.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        (img2.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        (img3.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        (img4.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)

        // When lifecycleActivity is null the whole block is skipped, leaving the page with text
        // and no images.
        lifecycleActivity?.apply {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // Low-RAM devices get the images added statically at full alpha, with no animators
            // started.
            val isLowRamDevice = activityManager.isLowRamDevice

            // There is no else branch, so positions outside 0 to 3 leave rl_placeholder empty.
            when(position) {
                0 -> {
                    img1.background = resources.getDrawable(R.drawable.bg_shield_gray, null)
                    img2.background = resources.getDrawable(R.drawable.bg_shield, null)
                    img3.background = resources.getDrawable(R.drawable.bg_shield_logo, null)

                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img1)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img2)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img3)

                    if(!isLowRamDevice) {
                        // Alpha is zeroed first so the images stay hidden during their start
                        // delays. Without this they would flash at full opacity before fading in.
                        img1.alpha = 0f
                        img2.alpha = 0f
                        img3.alpha = 0f

                        // Timeline of page 0, in ms: img1 fades in while rising from +translation
                        // to -translation/2 (1000 to 1500). animator11 then settles it to 0 (1500
                        // to 2000). img2 fades in from 2000 to 2500, and img3 overlaps it from
                        // 2250 to 2750. With translation = 20 px, img1's y goes 20, then -10, then
                        // 0.
                        val animator1 = ObjectAnimator.ofPropertyValuesHolder(
                            img1,
                            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translation, -1 * translation / 2)
                        )
                        animator1.duration = 500
                        animator1.startDelay = 1000
                        animator1.start()

                        // Its start delay equals animator1's delay plus its duration, so the two
                        // animators on img1's TRANSLATION_Y never run at the same time. Keep that
                        // sum if either timing changes.
                        val animator11 = ObjectAnimator.ofPropertyValuesHolder(
                            img1,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -1 * translation / 2, 0f)
                        )
                        animator11.duration = 500
                        animator11.startDelay = 1500
                        animator11.start()

                        val animator2 = ObjectAnimator.ofPropertyValuesHolder(
                            img2,
                            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
                        )
                        animator2.duration = 500
                        animator2.startDelay = 2000
                        animator2.start()

                        val animator3 = ObjectAnimator.ofPropertyValuesHolder(
                            img3,
                            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
                        )
                        animator3.duration = 500
                        animator3.startDelay = 2250
                        animator3.start()
                    }
                }
                1 -> {
                    img1.background = resources.getDrawable(R.drawable.illustration_girl_chair, null)
                    img2.background = resources.getDrawable(R.drawable.illustration_girl_device, null)
                    img3.background = resources.getDrawable(R.drawable.illustration_girl_girl, null)

                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img1)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img2)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img3)

                    if(!isLowRamDevice) {
                        // These loops repeat until the view is destroyed. REVERSE plays each cycle
                        // back to its start, so a full swing takes 3000 ms. The three animators
                        // share a duration and start together, so they stay in phase.
                        val animator1 = ObjectAnimator.ofPropertyValuesHolder(
                            img1,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -1 * translation, 0f),
                            PropertyValuesHolder.ofFloat(View.ROTATION, 5f, 0f)
                        )
                        animator1.duration = 1500
                        animator1.repeatCount = ObjectAnimator.INFINITE
                        animator1.repeatMode = ObjectAnimator.REVERSE
                        animator1.start()
                        loopAnimators.add(animator1)

                        // img3 and img2 swing only half as far as img1. At translation = 20 px
                        // that is -10 px to 0.
                        val y3 = -1 * translation / 2
                        val animator3 = ObjectAnimator.ofPropertyValuesHolder(
                            img3,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y3, 0f)
                        )
                        animator3.duration = 1500
                        animator3.repeatCount = ObjectAnimator.INFINITE
                        animator3.repeatMode = ObjectAnimator.REVERSE
                        animator3.start()
                        loopAnimators.add(animator3)

                        // img2 also drifts sideways from +translation to 0 on the same 1500 ms
                        // reversing cycle, so it moves diagonally.
                        val animator2 = ObjectAnimator.ofPropertyValuesHolder(
                            img2,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y3, 0f),
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translation, 0f)
                        )
                        animator2.duration = 1500
                        animator2.repeatCount = ObjectAnimator.INFINITE
                        animator2.repeatMode = ObjectAnimator.REVERSE
                        animator2.start()
                        loopAnimators.add(animator2)
                    }
                }
                2 -> {
                    img1.background = resources.getDrawable(R.drawable.illustration_boy_lamp, null)
                    img2.background = resources.getDrawable(R.drawable.illustration_boy_chair, null)
                    img3.background = resources.getDrawable(R.drawable.illustration_boy_boy, null)
                    img4.background = resources.getDrawable(R.drawable.illustration_boy_device, null)

                    img2.setPadding(translation.toInt(), 0, 0, 0)

                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img1)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img2)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img3)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img4)

                    if(!isLowRamDevice) {
                        // Position 2 animates only img2 and img3, with the same 1500 ms reversing
                        // loops as position 1. img1 and img4 stay still.
                        val animator2 = ObjectAnimator.ofPropertyValuesHolder(
                            img2,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -1 * translation, 0f),
                            PropertyValuesHolder.ofFloat(View.ROTATION, 5f, 0f)
                        )
                        animator2.duration = 1500
                        animator2.repeatCount = ObjectAnimator.INFINITE
                        animator2.repeatMode = ObjectAnimator.REVERSE
                        animator2.start()
                        loopAnimators.add(animator2)

                        val y3 = -1 * translation / 2
                        val animator3 = ObjectAnimator.ofPropertyValuesHolder(
                            img3,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y3, 0f)
                        )
                        animator3.duration = 1500
                        animator3.repeatCount = ObjectAnimator.INFINITE
                        animator3.repeatMode = ObjectAnimator.REVERSE
                        animator3.start()
                        loopAnimators.add(animator3)
                    }
                }
                // Same stacking and sequence as position 0, with a different top image and every
                // delay 500 ms earlier. The fades run 500 to 1000, 1000 to 1500 (settle), 1500 to
                // 2000 and 1750 to 2250.
                3 -> {
                    img1.background = resources.getDrawable(R.drawable.bg_shield_gray, null)
                    img2.background = resources.getDrawable(R.drawable.bg_shield, null)
                    img3.background = resources.getDrawable(R.drawable.bg_shield_logo_clock, null)

                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img1)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img2)
                    requireView().findViewById<RelativeLayout>(R.id.rl_placeholder).addView(img3)

                    if(!isLowRamDevice) {
                        img1.alpha = 0f
                        img2.alpha = 0f
                        img3.alpha = 0f

                        val animator1 = ObjectAnimator.ofPropertyValuesHolder(
                            img1,
                            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translation, -1 * translation / 2)
                        )
                        animator1.duration = 500
                        animator1.startDelay = 500
                        animator1.start()

                        val animator11 = ObjectAnimator.ofPropertyValuesHolder(
                            img1,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, (-1 * translation) / 2, 0f)
                        )
                        animator11.duration = 500
                        animator11.startDelay = 1000
                        animator11.start()

                        val animator2 = ObjectAnimator.ofPropertyValuesHolder(
                            img2,
                            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
                        )
                        animator2.duration = 500
                        animator2.startDelay = 1500
                        animator2.start()

                        val animator3 = ObjectAnimator.ofPropertyValuesHolder(
                            img3,
                            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
                        )
                        animator3.duration = 500
                        animator3.startDelay = 1750
                        animator3.start()
                    }
                }
            }
        }
    }

    /**
     * Infinite animators would keep running on detached views, so they are cancelled here.
     * Clearing the list matters when the fragment survives and onViewCreated runs again, since
     * that adds a fresh set. Otherwise the list would keep growing with animators for dead views.
     */
    override fun onDestroyView() {
        loopAnimators.forEach { it.cancel() }
        loopAnimators.clear()
        super.onDestroyView()
    }

    companion object {
        const val FRAGMENT_TITLE = "title"
        const val FRAGMENT_TEXT = "text"
        const val FRAGMENT_POSITION = "position"

        /**
         * The position should be 0 to 3 to get an illustration. The three keys written here are
         * exactly the ones onCreate reads.
         */
        fun newInstance(position: Int, title: String, description: CharSequence): Fragment {
            val fragment = OnBoardingFragment()

            val args = Bundle()
            args.putString(FRAGMENT_TITLE, title)
            args.putCharSequence(FRAGMENT_TEXT, description)
            args.putInt(FRAGMENT_POSITION, position)
            fragment.arguments = args

            return fragment
        }
    }
}
