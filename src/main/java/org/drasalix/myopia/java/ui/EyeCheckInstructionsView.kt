/*
 * Custom Android layout that shows an instruction panel for several eye-check modes: a title, a
 * subtitle, a center example image, an optional bottom explanation, a do-not-show-again checkbox
 * and a confirm button. setType decides which parts are visible and what they say, and
 * setCenterIcon chooses which of three image views shows the example. showView and hideView act
 * only at alpha 0 or 1, start or cancel the animations, and fade the panel. For the Landolt C
 * type, the example is a looping seven-frame sequence in gotoAnimationFrame: each frame's animator
 * ends through SimpleAnimationListener and animatorInterface, which calls the next frame. The
 * other animated types run a looping AnimationDrawable, and cancelAnimations breaks either loop
 * before every restart, on hide and on confirm.
 */
package org.drasalix.myopia.java.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.LinearLayoutCompat

import org.drasalix.myopia.R
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.fadeOut
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show

@Suppress("SameParameterValue", "UNUSED_PARAMETER")
class EyeCheckInstructionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * One numbering serves two purposes: the panel type passed to setType, showView and hideView,
     * and the image id passed to setCenterIcon. The two uses do not map one to one; for example,
     * type ICON_LANDOLT_C displays image ICON_SNELLEN_E.
     */
    companion object
    {
        const val ICON_MOVE_CLOSER: Int = 0
        const val ICON_MOVE_AWAY: Int = 1
        const val ICON_LANDOLT_C: Int = 2
        const val ICON_SNELLEN_E: Int = 3
        const val ICON_MYOPIA_LINES: Int = 4
        const val ICON_READING_TASK: Int = 5
        // Only setCenterIcon handles this value. setType has no branch for it, so passing it as a
        // type only stores the value and clears the optotype tint.
        const val ICON_CALIBRATION_DISTANCE: Int = 6
    }

    /**
     * Implemented by the host and called after the confirm button has cancelled all running
     * animations.
     */
    interface ViewInteractionInterface {
        fun onConfirmButtonPressed()
    }
    /**
     * Stays null until setViewInteractionInterface is called; a confirm press before then only
     * cancels the animations.
     */
    private var viewInteractionInterface: ViewInteractionInterface? = null

    /**
     * Lets SimpleAnimationListener, a nested class with no reference to the view, drive this
     * view's frame sequence.
     */
    interface AnimatorInterface {
        fun onGotoFrame(frameId: Int)
        fun onCancelAnimation()
    }
    /**
     * Assigned in the init block after init() has run. Nothing in init() starts an animation, so
     * the assignment happens before any listener can need it.
     */
    private lateinit var animatorInterface: AnimatorInterface

    /**
     * One listener is attached to a single animator per frame; nextFrame is the frame that
     * gotoAnimationFrame runs when that animator finishes.
     */
    class SimpleAnimationListener(private val animatorInterface: AnimatorInterface, private val nextFrame: Int) : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) {}

        /**
         * Advances the sequence. Android's cancel() also reports an end, so cancelAnimations
         * removes the listeners before cancelling; otherwise a cancel would advance the frame.
         */
        override fun onAnimationEnd(animation: Animator) {
            animatorInterface.onGotoFrame(nextFrame)
        }

        /**
         * Cancelling any chained animator stops all three animators and the drawable, not only the
         * one that was cancelled.
         */
        override fun onAnimationCancel(animation: Animator) {
            animatorInterface.onCancelAnimation()
        }

        override fun onAnimationStart(animation: Animator) {}
    }
    /**
     * Holds the latest animator for each role so that cancelAnimations can stop whatever is
     * running; each frame overwrites only the fields it restarts.
     */
    private var centerIconAnimator: ObjectAnimator? = null
    private var successIconAnimator: ObjectAnimator? = null
    private var handSwipeAnimator: ObjectAnimator? = null

    /**
     * Holds the current panel type. init() replaces this default with the XML attribute, and every
     * type-filtered setter compares against it.
     */
    private var type: Int = ICON_LANDOLT_C

    init {
        // Order matters: init() inflates the children before setType looks them up.
        init(context, attrs)
        animatorInterface = object : AnimatorInterface {
            override fun onGotoFrame(frameId: Int) {
                gotoAnimationFrame(frameId)
            }
            override fun onCancelAnimation() {
                cancelAnimations()
            }
        }
    }

    /**
     * Inflates the layout into this view, applies the type given in XML, and wires up the checkbox
     * and the confirm button.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.layout_eye_check_instructions, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.EyeCheckInstructionsView, 0, 0)

        try {
            // Reads attribute index 0 of the EyeCheckInstructionsView styleable as an integer and
            // falls back to ICON_LANDOLT_C when it is absent. recycle in finally releases the
            // TypedArray even if setType throws.
            setType(typedArray.getInteger(0, ICON_LANDOLT_C))
        } finally {
            typedArray.recycle()
        }

        // Sets the activated state on the success icon and the tutorial text once; the frame
        // sequence later toggles this state only on the finger view.
        findViewById<ImageView>(R.id.iv_success_or_error)?.let { it.isActivated = true }
        findViewById<TextView>(R.id.tv_tutorial)?.let { it.isActivated = true }
        findViewById<CheckBox>(R.id.cb_dont_show_again)?.let { it.setOnCheckedChangeListener { _, isChecked ->
            type.let {
                when (it) {
                    ICON_LANDOLT_C -> App.sharedPreferencesManager.showVisualAcuityTutorial = !isChecked
                    ICON_SNELLEN_E -> App.sharedPreferencesManager.showMyopiaTutorial = !isChecked
                }
            }
        } }
        findViewById<Button>(R.id.bt_confirm)?.let { it.setOnClickListener {
            // Cancelling first means no frame callback can fire after the host reacts to the
            // confirm press.
            cancelAnimations()
            viewInteractionInterface?.onConfirmButtonPressed()
        } }
    }

    /**
     * Does nothing unless alpha is exactly 0, so a call while the panel is visible or mid-fade
     * neither changes its type nor restarts the animations.
     */
    fun showView(type: Int)
    {
        if (alpha == 0f) {
            // setType must come first: startAnimations chooses the animation from the type and
            // reads the drawable that setType placed on the illustration.
            setType(type)

            Utils.Log("calling startAnimations() from showView()")
            startAnimations()

            fadeIn()
        }
    }

    /**
     * Acts only when alpha is exactly 1. A type argument limits the hide to a panel that is
     * currently showing that type; null hides whatever is shown.
     */
    fun hideView(type: Int? = null)
    {
        if (alpha == 1f) {
            if (type == null || type == this.type) {
                cancelAnimations()
                fadeOut()
            }
        }
    }

    /**
     * Stores the type and configures the headings, the center image, the bottom block and the
     * visibility of the finger, success icon, checkbox, confirm button and tutorial text.
     */
    fun setType(type: Int)
    {
        this.type = type

        when (type) {
            // Only this type shows the swipe finger and the success icon. The icon starts at alpha
            // 0, so it appears only when the frame sequence flashes it. Calling
            // showBottomExplanation with no type makes the bottom block invisible.
            ICON_LANDOLT_C -> {
                setCenterIcon(ICON_SNELLEN_E)
                setTitle(context.getString(R.string.visual_acuity))
                setSubtitle(context.getString(R.string.where_is_the_letter_pointing))
                findViewById<ImageView>(R.id.iv_success_or_error)?.let { it.show(); it.alpha = 0f }
                findViewById<ImageView>(R.id.iv_swipe_finger)?.let { it.show() }
                findViewById<CheckBox>(R.id.cb_dont_show_again)?.let { it.show() }
                findViewById<Button>(R.id.bt_confirm)?.let { it.show() }
                findViewById<TextView>(R.id.tv_tutorial)?.let { it.show() }

                showBottomExplanation()
            }
            ICON_SNELLEN_E -> {
                setCenterIcon(ICON_MYOPIA_LINES)
                setTitle(context.getString(R.string.myopia_check))
                setSubtitle(context.getString(R.string.find_furthest_distance))
                findViewById<ImageView>(R.id.iv_success_or_error)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_swipe_finger)?.let { it.hide() }
                findViewById<CheckBox>(R.id.cb_dont_show_again)?.let { it.show() }
                findViewById<Button>(R.id.bt_confirm)?.let { it.show() }
                findViewById<TextView>(R.id.tv_tutorial)?.let { it.show() }

                showBottomExplanation(type)
            }
            // Both distance prompts hide the subtitle and all the controls, so the panel has no
            // confirm button; it can only be dismissed through hideView.
            ICON_MOVE_CLOSER -> {
                setCenterIcon(ICON_MOVE_CLOSER)
                setTitle(context.getString(R.string.move_closer))
                findViewById<TextView>(R.id.tv_header_top_small)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_success_or_error)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_swipe_finger)?.let { it.hide() }
                findViewById<CheckBox>(R.id.cb_dont_show_again)?.let { it.hide() }
                findViewById<Button>(R.id.bt_confirm)?.let { it.hide() }
                findViewById<TextView>(R.id.tv_tutorial)?.let { it.hide() }

                showBottomExplanation()
            }
            ICON_MOVE_AWAY -> {
                setCenterIcon(ICON_MOVE_AWAY)
                setTitle(context.getString(R.string.move_away_please))
                findViewById<TextView>(R.id.tv_header_top_small)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_success_or_error)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_swipe_finger)?.let { it.hide() }
                findViewById<CheckBox>(R.id.cb_dont_show_again)?.let { it.hide() }
                findViewById<Button>(R.id.bt_confirm)?.let { it.hide() }
                findViewById<TextView>(R.id.tv_tutorial)?.let { it.hide() }

                // Unlike MOVE_CLOSER, which leaves the bottom block invisible, MOVE_AWAY shows a
                // bottom explanation.
                showBottomExplanation(type)
            }
            ICON_READING_TASK -> {
                setCenterIcon(ICON_CALIBRATION_DISTANCE)
                setTitle(context.getString(R.string.calibration))
                setSubtitle(context.getString(R.string.calibration_screen_message, 30))
                findViewById<ImageView>(R.id.iv_success_or_error)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_swipe_finger)?.let { it.hide() }
                findViewById<CheckBox>(R.id.cb_dont_show_again)?.let { it.show() }
                findViewById<Button>(R.id.bt_confirm)?.let { it.show() }
                findViewById<TextView>(R.id.tv_tutorial)?.let { it.show() }

                showBottomExplanation(type)
            }
            ICON_MYOPIA_LINES -> {
                setCenterIcon(ICON_READING_TASK)
                setTitle(context.getString(R.string.reading_glasses))
                setSubtitle(context.getString(R.string.find_nearest_distance))
                findViewById<ImageView>(R.id.iv_success_or_error)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_swipe_finger)?.let { it.hide() }
                findViewById<CheckBox>(R.id.cb_dont_show_again)?.let { it.show() }
                findViewById<Button>(R.id.bt_confirm)?.let { it.show() }
                findViewById<TextView>(R.id.tv_tutorial)?.let { it.show() }

                showBottomExplanation(type)
            }
        }

        // This runs for every type, so a tint from setOptotypeColor never carries over into the
        // next type.
        findViewById<ImageView>(R.id.iv_example_optotype)?.let { it.clearColorFilter() } // use the original SVG colors
    }

    /**
     * For each known id, one of the three example views is shown and the other two are hidden; an
     * unknown id changes nothing. Each view keeps the last image loaded into it.
     */
    fun setCenterIcon(iconId: Int) {
        when (iconId) {
            ICON_MOVE_CLOSER -> {
                findViewById<ImageView>(R.id.iv_example_illustration)?.let { illustration -> illustration.show(); illustration.setImageDrawable(AppCompatResources.getDrawable(illustration.context, R.drawable.anim_illustration_move_closer)) }
                findViewById<ImageView>(R.id.iv_example_optotype)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_example_myopia)?.let { it.hide() }
            }
            ICON_MOVE_AWAY -> {
                findViewById<ImageView>(R.id.iv_example_illustration)?.let { illustration -> illustration.show(); illustration.setImageDrawable(AppCompatResources.getDrawable(illustration.context, R.drawable.anim_illustration_move_away)) }
                findViewById<ImageView>(R.id.iv_example_optotype)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_example_myopia)?.let { it.hide() }
            }
            ICON_LANDOLT_C -> {
                // Rotation and alpha are reset because the Landolt C frame sequence can leave the
                // optotype rotated by -90 and faded out.
                findViewById<ImageView>(R.id.iv_example_optotype)?.let { optotype -> optotype.show(); optotype.setImageDrawable(AppCompatResources.getDrawable(optotype.context, R.drawable.svg_optotype_landolt_c)); optotype.rotation = 0f; optotype.alpha = 1f }
                findViewById<ImageView>(R.id.iv_example_illustration)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_example_myopia)?.let { it.hide() }
            }
            ICON_SNELLEN_E -> {
                findViewById<ImageView>(R.id.iv_example_optotype)?.let { optotype -> optotype.show(); optotype.setImageDrawable(AppCompatResources.getDrawable(optotype.context, R.drawable.svg_optotype_snellen_e)); optotype.rotation = 0f; optotype.alpha = 1f }
                findViewById<ImageView>(R.id.iv_example_illustration)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_example_myopia)?.let { it.hide() }
            }
            ICON_MYOPIA_LINES -> {
                // Only the myopia view is shown; its image comes from the layout, not from this
                // code.
                findViewById<ImageView>(R.id.iv_example_myopia)?.let { it.show() }
                findViewById<ImageView>(R.id.iv_example_illustration)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_example_optotype)?.let { it.hide() }
            }
            ICON_READING_TASK -> {
                findViewById<ImageView>(R.id.iv_example_illustration)?.let { illustration -> illustration.show(); illustration.setImageDrawable(AppCompatResources.getDrawable(illustration.context, R.drawable.anim_illustration_reading)) }
                findViewById<ImageView>(R.id.iv_example_optotype)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_example_myopia)?.let { it.hide() }
            }
            ICON_CALIBRATION_DISTANCE -> {
                findViewById<ImageView>(R.id.iv_example_illustration)?.let { illustration -> illustration.show(); illustration.setImageDrawable(AppCompatResources.getDrawable(illustration.context, R.drawable.anim_illustration_calibration)) }
                findViewById<ImageView>(R.id.iv_example_optotype)?.let { it.hide() }
                findViewById<ImageView>(R.id.iv_example_myopia)?.let { it.hide() }
            }
        }
    }

    /**
     * With a type given, the title changes only if that type is the one shown, so a late update
     * meant for another panel is dropped. With null, the update always applies.
     */
    fun setTitle(title: String, type: Int? = null)
    {
        if (type == null || this.type == type) {
            findViewById<TextView>(R.id.tv_header_top)?.let { it.text = title; it.show() }
        }
    }

    /**
     * Uses the same type filter as setTitle but writes the smaller header, which setType hides for
     * the two distance prompts.
     */
    fun setSubtitle(title: String, type: Int? = null)
    {
        if (type == null || this.type == type) {
            findViewById<TextView>(R.id.tv_header_top_small)?.let { it.text = title; it.show() }
        }
    }

    /**
     * With null, the block is hidden with INVISIBLE, which keeps its layout space; with a type,
     * the texts are filled in and the block is shown. A type without a branch, such as
     * ICON_LANDOLT_C, shows the block with whatever texts it held before.
     */
    fun showBottomExplanation(type: Int? = null)
    {
        if (type == null) {
            findViewById<LinearLayout>(R.id.ll_explanation_bottom)?.let { it.visibility = View.INVISIBLE }
        } else {
            when (type) {
                ICON_READING_TASK -> {
                    findViewById<TextView>(R.id.tv_header_bottom)?.let { it.text = context.getString(R.string.calibration_aids_title); it.show() }
                    findViewById<TextView>(R.id.tv_explanation_bottom)?.let { it.text = context.getString(R.string.calibration_aids) }
                }
                // For Snellen E and myopia lines, only the explanation text is shown and the
                // bottom header is hidden.
                ICON_SNELLEN_E -> {
                    findViewById<TextView>(R.id.tv_header_bottom)?.let { it.hide() }
                    findViewById<TextView>(R.id.tv_explanation_bottom)?.let { it.text = context.getString(R.string.find_furthest_distance_explanation) }
                }
                ICON_MOVE_AWAY -> {
                    findViewById<TextView>(R.id.tv_header_bottom)?.let { it.text = context.getString(R.string.too_far_to_reach); it.show() }
                    findViewById<TextView>(R.id.tv_explanation_bottom)?.let { it.text = context.getString(R.string.too_far_explanation) }
                }
                ICON_MYOPIA_LINES -> {
                    findViewById<TextView>(R.id.tv_header_bottom)?.let { it.hide() }
                    findViewById<TextView>(R.id.tv_explanation_bottom)?.let { it.text = context.getString(R.string.find_nearest_distance_explanation) }
                }
            }

            findViewById<LinearLayout>(R.id.ll_explanation_bottom)?.visibility = View.VISIBLE
        }
    }

    /**
     * color is an ARGB int passed to setColorFilter on the optotype. It is ignored when type names
     * a panel other than the current one, and the next setType clears it.
     */
    fun setOptotypeColor(color: Int, type: Int? = null)
    {
        if (type == null || this.type == type) {
            findViewById<ImageView>(R.id.iv_example_optotype)?.setColorFilter(color)
        }
    }

    /**
     * Replaces any earlier delegate; only one is held at a time.
     */
    fun setViewInteractionInterface(delegate: ViewInteractionInterface) {
        viewInteractionInterface = delegate
    }

    /**
     * Cancelling first keeps a previous frame chain or drawable from running alongside the new
     * one.
     */
    private fun startAnimations() {
        cancelAnimations()

        when (type) {
            // These types show the illustration view, and the drawable that setType loaded there
            // is started as a looping, crossfaded frame animation. If it is not an
            // AnimationDrawable, nothing starts. ICON_SNELLEN_E shows the static myopia view and
            // starts nothing.
            ICON_MOVE_CLOSER, ICON_MOVE_AWAY, ICON_MYOPIA_LINES, ICON_READING_TASK -> {
                (findViewById<ImageView>(R.id.iv_example_illustration)?.drawable as? AnimationDrawable)?.let {
                    // At each frame change, the new frame fades in over 750 ms while the old one
                    // fades out over 750 ms.
                    it.setEnterFadeDuration(750)
                    it.setExitFadeDuration(750)
                    it.isOneShot = false
                    it.start()
                }
            }
            ICON_LANDOLT_C -> {
                // Starts the swipe demonstration at frame 1; from there it loops through frames 1
                // to 7 by itself.
                gotoAnimationFrame()
            }
        }
    }

    /**
     * Public so that hosts can stop the animations without hiding the panel. It also works when
     * nothing has started, because null animators are skipped.
     */
    fun cancelAnimations() {
        (findViewById<ImageView>(R.id.iv_example_illustration)?.drawable as? AnimationDrawable)?.let {
            it.stop()
        }

        // Listeners are removed before cancel because ObjectAnimator.cancel reports cancel and
        // then end to its listeners. If they stayed, the end would start the next frame and the
        // cancel callback would call this method again.
        successIconAnimator?.let { it.removeAllListeners(); it.cancel() }
        centerIconAnimator?.let { it.removeAllListeners(); it.cancel() }
        handSwipeAnimator?.let { it.removeAllListeners(); it.cancel() }
    }

    /**
     * Runs one frame of the Landolt C demonstration. The animator carrying a
     * SimpleAnimationListener names the next frame, and frame 7 points back to 1, so the loop runs
     * until it is cancelled. Nothing happens, and the chain ends, if any of the three views is
     * missing or frameId is outside 1 to 7.
     */
    fun gotoAnimationFrame(frameId: Int = 1)
    {
        // Pixels per dp. At density 2.0 this is 2, so fingerLeft is -240 px and fingerRight is 160
        // px, a 400 px (200 dp) swipe, and the vertical swipe runs from +200 px to -200 px.
        val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
        val fingerLeft = PointF(-120f * dp, 0f * dp)
        val fingerRight = PointF(80f * dp, 0f * dp)
        val fingerDown = PointF(0f * dp, 100f * dp)
        val fingerUp = PointF(0f * dp, -100f * dp)
        // One loop lasts 800 + 800 + 800 + 600 + 800 + 800 + 800 = 5400 ms. Frame 4 lasts 600 ms
        // because its chain step is the 400 + 200 ms optotype fade.
        val MS_PER_FRAME = 800L
        val MS_PER_FRAME_SHORT = 200L
        val MS_PER_FRAME_FADE = 400L

        findViewById<ImageView>(R.id.iv_example_optotype)?.let { optotype ->
            findViewById<ImageView>(R.id.iv_swipe_finger)?.let { fingerView ->
                findViewById<ImageView>(R.id.iv_success_or_error)?.let { successIcon ->
                    when (frameId) {
                        1 -> {
                            // Resets the state that frames 3 to 7 leave behind: the success icon
                            // hidden, the optotype unrotated and the finger at the left start
                            // point.
                            successIcon.alpha = 0f
                            optotype.rotation = 0f
                            fingerView.translationX = fingerLeft.x
                            fingerView.translationY = fingerLeft.y
                            // The finger's activated state is false for the horizontal swipe and
                            // true from frame 4 onward for the vertical one.
                            fingerView.isActivated = false

                            // fade in finger
                            handSwipeAnimator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f),
                                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.25f, 1.0f),
                                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.25f, 1.0f)
                            ).apply {
                                // Here the finger animator drives the chain. The 400 ms optotype
                                // fade is shorter, so it has finished by the time frame 2 starts.
                                addListener(SimpleAnimationListener(animatorInterface, 2))
                                duration = MS_PER_FRAME
                                start()
                            }

                            centerIconAnimator = ObjectAnimator.ofPropertyValuesHolder(optotype,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
                            ).apply {
                                duration = MS_PER_FRAME_FADE
                                start()
                            }
                        }
                        2 -> {
                            // slide right
                            handSwipeAnimator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, fingerLeft.x, fingerRight.x)
                            ).apply {
                                // Horizontal swipe from -120 dp to 80 dp; the offsets are not
                                // symmetric, so it ends right of center.
                                addListener(SimpleAnimationListener(animatorInterface, 3))
                                duration = MS_PER_FRAME
                                start()
                            }
                        }
                        3 -> {
                            // fade out finger
                            handSwipeAnimator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f),
                                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.25f),
                                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.25f)
                            ).apply {
                                addListener(SimpleAnimationListener(animatorInterface, 4))
                                duration = MS_PER_FRAME
                                start()
                            }

                            // The flash rises to full alpha over 400 ms, then one reversed repeat
                            // brings it back to 0, for 800 ms in total, matching the finger fade.
                            successIconAnimator = ObjectAnimator.ofPropertyValuesHolder(successIcon,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
                            ).apply {
                                duration = MS_PER_FRAME_FADE
                                repeatCount = 1
                                repeatMode = ObjectAnimator.REVERSE
                                start()
                            }

                            centerIconAnimator = ObjectAnimator.ofPropertyValuesHolder(optotype,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f)
                            ).apply {
                                // Takes 600 ms, so the optotype has fully faded before frame 4
                                // rotates it.
                                duration = MS_PER_FRAME_FADE + MS_PER_FRAME_SHORT
                                start()
                            }
                        }
                        4 -> {
                            // The optotype is rotated and the finger moved while both are at alpha
                            // 0, so the jump is not visible.
                            optotype.rotation = -90f
                            fingerView.translationX = fingerDown.x
                            fingerView.translationY = fingerDown.y
                            fingerView.isActivated = true

                            // fade in rotated optotype
                            centerIconAnimator = ObjectAnimator.ofPropertyValuesHolder(optotype,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
                            ).apply {
                                // No finger animator runs in this frame, so the optotype fade
                                // carries the listener.
                                addListener(SimpleAnimationListener(animatorInterface, 5))
                                duration = MS_PER_FRAME_FADE + MS_PER_FRAME_SHORT
                                start()
                            }
                        }
                        5 -> {
                            // fade in finger
                            handSwipeAnimator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f),
                                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.5f, 1.0f),
                                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.5f, 1.0f)
                            ).apply {
                                addListener(SimpleAnimationListener(animatorInterface, 6))
                                duration = MS_PER_FRAME
                                start()
                            }
                        }
                        6 -> {
                            // slide up
                            handSwipeAnimator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fingerDown.y, fingerUp.y)
                            ).apply {
                                // Vertical swipe from 100 dp below the start to 100 dp above it,
                                // covering 200 dp like the horizontal swipe.
                                addListener(SimpleAnimationListener(animatorInterface, 7))
                                duration = MS_PER_FRAME
                                start()
                            }
                        }
                        7 -> {
                            // fade out finger
                            handSwipeAnimator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f),
                                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.5f),
                                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.5f)
                            ).apply {
                                // Returns to frame 1, which closes the loop.
                                addListener(SimpleAnimationListener(animatorInterface, 1))
                                duration = MS_PER_FRAME
                                start()
                            }

                            // flash success icon
                            successIconAnimator = ObjectAnimator.ofPropertyValuesHolder(successIcon,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
                            ).apply {
                                duration = MS_PER_FRAME_FADE
                                repeatCount = 1
                                repeatMode = ObjectAnimator.REVERSE
                                start()
                            }

                            centerIconAnimator = ObjectAnimator.ofPropertyValuesHolder(optotype,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f)
                            ).apply {
                                duration = MS_PER_FRAME_FADE + MS_PER_FRAME_SHORT
                                start()
                            }
                        }
                    }
                }
            }
        }
    }
}
