/*
 * Builds the final screen of a visual acuity check. When the view is created, it hides the result
 * panels, makes them transparent, and asks the hosting VisualAcuityActivity to upload the results.
 * onResultsUploadSuccess takes the left (OS) and right (OD) Refraction values. It fills in verdict
 * texts and praise or warning icon states, then fades and slides the header and results into view.
 * onResultsUploadError shows a status message whose dismissal starts the upload again. Every
 * lookup goes through requireView(), so these callbacks only work while the fragment's view
 * exists.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlin.math.abs

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.SingleCenterItem
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Refraction

class FragmentVAFinish : Fragment() {

    /**
     * Pixel density used to turn the 30dp animation offsets into pixels. It is lateinit and
     * assigned only in onViewCreated, so reading it earlier throws.
     */
    private lateinit var displayMetrics: DisplayMetrics
    /**
     * Resolved from the error color in onViewCreated. It stays 0 if no context was available then.
     */
    private var warningColor: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_myopia_finish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs only when a context is attached. Without it, displayMetrics stays uninitialised and
        // the animators in onResultsUploadSuccess would fail on first access.
        context?.let {
            displayMetrics = it.resources.displayMetrics
            warningColor = it.getColor(R.color.design_default_color_error)
        }

        // Everything result-related starts hidden, so nothing appears until the upload succeeds
        // and onResultsUploadSuccess reveals it.
        requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.hide()
        requireView().findViewById<TextView>(R.id.tv_chaching_left)?.hide()
        requireView().findViewById<TextView>(R.id.tv_chaching_right)?.hide()
        requireView().findViewById<LinearLayout>(R.id.ll_header)?.hide()
        requireView().findViewById<LinearLayout>(R.id.ll_results)?.hide()
        // Zero alpha matches the start value of the fade-in animators, so the panels grow from
        // transparent instead of flashing at full opacity first.
        requireView().findViewById<LinearLayout>(R.id.ll_header)?.apply { alpha = 0f }
        requireView().findViewById<LinearLayout>(R.id.ll_results)?.apply { alpha = 0f }
        requireView().findViewById<LinearLayout>(R.id.ll_result_eye_difference)?.hide()

        (lifecycleActivity as? VisualAcuityActivity)?.uploadResultsToServer()

        // Joins the short disclaimer and the credit line with one blank line between them.
        requireView().findViewById<TextView>(R.id.tv_result_disclaimer)?.apply {
            text = String.format(
                "%s\n\n%s",
                getString(R.string.eye_check_disclaimer_short),
                getString(R.string.fract_credit)
            )
        }
    }

    /**
     * Called with the left eye as OS and the right eye as OD, which matches the eye names picked
     * below. The loader is hidden both at the start and again at the end.
     */
    fun onResultsUploadSuccess(OS: Refraction, OD: Refraction) {
        Utils.Log("onResultsUploadSuccess()")
        (lifecycleActivity as? VisualAcuityActivity)?.let { activity ->
            activity.hideLoader()

            // With/without correction
            if (activity.correctionType == 1) {
                // Only correctionType 1 counts as tested with correction. Any other value shows
                // the without-correction text.
                requireView().findViewById<TextView>(R.id.tv_result_correction)?.apply {
                    text = getString(R.string.eye_check_result_with_correction)
                }
            } else {
                requireView().findViewById<TextView>(R.id.tv_result_correction)?.apply {
                    text = getString(R.string.eye_check_result_without_correction)
                }
            }

            // Centers
            requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.apply {
                show()
                // Passes the activity's current center, which may be null. That value is forwarded
                // unchanged to the center item.
                updateCenterInformation(activity.currentlyConnectedCenter)
            }

            // OS vs OD check
            if (OS.visualAcuity >= VA_GOOD_THRESHOLD && OD.visualAcuity >= VA_GOOD_THRESHOLD) {
                // Both eyes are at or above 0.75, for example OS 0.8 and OD 0.75, so both count as
                // good and the icon gets praise.
                requireView().findViewById<TextView>(R.id.tv_result_eyes)?.apply {
                    text = getString(R.string.eye_check_result_va_both_good)
                }
                colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_eyes), true)
            } else if (OS.visualAcuity < VA_GOOD_THRESHOLD && OD.visualAcuity < VA_GOOD_THRESHOLD) {
                requireView().findViewById<TextView>(R.id.tv_result_eyes)?.apply {
                    text = getString(R.string.eye_check_result_va_both_poor)
                }
                colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_eyes), false)
            } else {
                // Here exactly one eye reaches the threshold. The message names the good eye, for
                // example OS 0.9 and OD 0.5 names the left eye. This case still gets a warning
                // icon.
                if (OS.visualAcuity >= VA_GOOD_THRESHOLD) {
                    requireView().findViewById<TextView>(R.id.tv_result_eyes)?.apply {
                        text = getString(R.string.eye_check_result_va_good_poor, getString(R.string.left_eye))
                    }
                    colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_eyes), false)
                } else {
                    requireView().findViewById<TextView>(R.id.tv_result_eyes)?.apply {
                        text = getString(R.string.eye_check_result_va_good_poor, getString(R.string.right_eye))
                    }
                    colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_eyes), false)
                }
            }

            // Difference between eyes?
            if (abs(OS.visualAcuity - OD.visualAcuity) >= VA_AMBLYOPIA_THRESHOLD) {
                // The panel is shown when the eyes differ by 0.25 or more. For example, OS 1.0 and
                // OD 0.7 give 0.3, which shows it, while 0.9 and 0.7 give 0.2, which keeps it
                // hidden.
                requireView().findViewById<LinearLayout>(R.id.ll_result_eye_difference)?.let {
                    it.show()
                }
                colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_eye_difference), false)
                // The better eye is passed first to the difference string. Equal values cannot
                // reach this branch, because their difference is 0.
                if (OS.visualAcuity > OD.visualAcuity) {
                    requireView().findViewById<TextView>(R.id.tv_result_eye_difference).apply {
                        text = getString(
                            R.string.eye_check_result_va_difference,
                            getString(R.string.left_eye),
                            getString(R.string.right_eye)
                        )
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.tv_result_eye_difference).apply {
                        text = getString(
                            R.string.eye_check_result_va_difference,
                            getString(R.string.right_eye),
                            getString(R.string.left_eye)
                        )
                    }
                }
            }

            // How long did it take?
            val timeElapsed = OS.duration + OD.duration
            // Sums the durations of both eyes in seconds. A total up to and including 150 is
            // flagged as too fast, for example 70 + 80 = 150 warns, while 70 + 81 = 151 praises.
            if (timeElapsed <= CHECK_TOO_FAST_SECONDS) {
                requireView().findViewById<TextView>(R.id.tv_result_time)?.apply {
                    text = getString(R.string.eye_check_result_time_fast, Localization.secondsToFormattedTime(timeElapsed))
                }
                colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_time), false)
            } else {
                requireView().findViewById<TextView>(R.id.tv_result_time)?.apply {
                    text = getString(R.string.eye_check_result_time_good, Localization.secondsToFormattedTime(timeElapsed))
                }
                colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_time), true)
            }

            // Will the results be available to an ECP?
            colorIconPraiseWarning(requireView().findViewById(R.id.iv_result_available_ecp), true)

            // Animations
            requireView().findViewById<LinearLayout>(R.id.ll_header)?.let {
                it.show()
                // Fades the header in while animating its Y coordinate within the parent from 30dp
                // above 0 down to 0, over 600 ms.
                val headerAnimator = ObjectAnimator.ofPropertyValuesHolder(
                        it,
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                        PropertyValuesHolder.ofFloat(View.Y, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics) * -1, 0f))
                headerAnimator.duration = 600L
                headerAnimator.start()
            }

            requireView().findViewById<LinearLayout>(R.id.ll_results)?.let {
                it.show()
                // Same fade as the header, but slides horizontally, moving X from 30dp right of 0
                // back to 0.
                val headerAnimator = ObjectAnimator.ofPropertyValuesHolder(
                        it,
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                        PropertyValuesHolder.ofFloat(View.X, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics), 0f))
                headerAnimator.duration = 600L
                headerAnimator.start()
            }

            // Research mode: show the raw visual acuity values
            if (App.sharedPreferencesManager.isResearchModeEnabled) {
                // Research mode reveals the raw acuity values with three decimals, so 0.8 is shown
                // as "OS: 0.800".
                requireView().findViewById<TextView>(R.id.tv_chaching_left)?.show()
                requireView().findViewById<TextView>(R.id.tv_chaching_right)?.show()

                requireView().findViewById<TextView>(R.id.tv_chaching_left)?.let {
                    it.text = String.format("OS: %1.3f", OS.visualAcuity)
                }
                requireView().findViewById<TextView>(R.id.tv_chaching_right)?.let {
                    it.text = String.format("OD: %1.3f", OD.visualAcuity)
                }
            }

            activity.hideLoader()
        }
    }

    /**
     * Shows an error status. Dismissing it calls uploadResultsToServer again, which leads back to
     * either callback, so the user can keep retrying until the upload succeeds.
     */
    fun onResultsUploadError() {
        (lifecycleActivity as? VisualAcuityActivity)?.let { activity ->
            activity.hideLoader()
            activity.showStatus(getString(R.string.eye_check_result_data_error))
            activity.setOnDismissStatusDelegate {
                activity.uploadResultsToServer()
            }
        }
    }

    fun isConnected() {

    }

    fun isDisconnected() {

    }

    /**
     * Hands the center, which may be null, to the item view. Its click action opens the centers
     * directory with that same captured center, not with whatever center is current when the click
     * happens.
     */
    fun updateCenterInformation(center: Center?) {
        val sci = requireView().findViewById<SingleCenterItem>(R.id.sci_current_center)
        sci?.setCenter(center) { view ->
            (lifecycleActivity as? VisualAcuityActivity)?.navigateToCentersDirectory(center)
        }
    }

    /**
     * Both outcomes set activated. Only the hovered flag differs, true for praise and false for
     * warning, so the icon's state-based drawable can tell the two apart. A null view is ignored.
     */
    private fun colorIconPraiseWarning(v: ImageView?, praise: Boolean) {
        if (praise) {
            // Praise
            v?.isActivated = true
            v?.isHovered = true
        } else if (!praise) {
            // Warning
            v?.isActivated = true
            v?.isHovered = false
        }
    }

    companion object {
        const val ARG_TAG = "fragmentVAFinish"

        /**
         * Upper bound in seconds for the combined check time that still counts as too fast.
         */
        const val CHECK_TOO_FAST_SECONDS = 150
        /**
         * Minimum acuity for an eye to be judged good. Equal values count as good.
         */
        const val VA_GOOD_THRESHOLD = 0.75f
        /**
         * Minimum absolute acuity gap between the eyes that shows the eye-difference panel.
         */
        const val VA_AMBLYOPIA_THRESHOLD = 0.25f

        /**
         * Takes no arguments. Results arrive later through onResultsUploadSuccess instead of
         * through fragment arguments.
         */
        fun newInstance(): FragmentVAFinish {
            return FragmentVAFinish()
        }
    }
}
