/*
 * Builds the result screen shown after a reading-glasses check, hosted by ReadingGlassesActivity.
 * When the view is created, every result section is hidden and the activity is asked to upload the
 * results. onRefractionUploadSuccess then fills the rows from the left-eye sphere, the activity's
 * correctionType and tiredEyes flags and the right-eye duration, and animates the header and
 * results into view. onRefractionUploadError instead shows a status message whose dismissal starts
 * the upload again. Icons are marked as praise or warning only through their activated and hovered
 * states.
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

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.SingleCenterItem
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Refraction

class FragmentReadingFinish : Fragment() {
    /**
     * Set only in onViewCreated and only while a context is available. The slide animations read
     * it to turn 30dp into pixels, so calling onRefractionUploadSuccess before onViewCreated
     * throws an uninitialized-property exception.
     */
    private lateinit var displayMetrics: DisplayMetrics
    private var warningColor: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_myopia_finish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads resources only while attached, because context is null otherwise.
        context?.run {
            displayMetrics = this.resources.displayMetrics
            warningColor = getColor(R.color.design_default_color_error)
        }

        // Hides every section that depends on the upload result, so nothing appears before
        // onRefractionUploadSuccess fills it in.
        requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.hide()
        requireView().findViewById<TextView>(R.id.tv_chaching_left)?.hide()
        requireView().findViewById<TextView>(R.id.tv_chaching_right)?.hide()
        requireView().findViewById<LinearLayout>(R.id.ll_header)?.hide()
        requireView().findViewById<LinearLayout>(R.id.ll_results)?.hide()

        // Header and results start fully transparent, so they stay invisible between show() and
        // the start of their fade-in animators.
        requireView().findViewById<LinearLayout>(R.id.ll_header)?.alpha = 0f
        requireView().findViewById<LinearLayout>(R.id.ll_results)?.alpha = 0f
        // This row is shown again only for a non-zero correctionType with a sphere of at least
        // 0.25.
        requireView().findViewById<LinearLayout>(R.id.ll_result_eye_difference)?.hide()

        (activity as? ReadingGlassesActivity)?.uploadResultsToServer()
    }

    /**
     * Only OS.sphere picks the main message, while OD supplies the test duration and the research
     * readout. requireView() throws if the view has already been destroyed.
     */
    fun onRefractionUploadSuccess(OS: Refraction, OD: Refraction) {
        Utils.Log("onResultsUploadSuccess()")
        val activity = activity as? ReadingGlassesActivity
        if (activity != null) {
            activity.hideLoader()

            // Only correctionType 1 gets the with-correction wording; any other value, 0 included,
            // gets the without-correction text.
            if (activity.correctionType == 1) {
                requireView().findViewById<TextView>(R.id.tv_result_correction)?.text =
                    getString(R.string.eye_check_result_with_correction)
            } else {
                requireView().findViewById<TextView>(R.id.tv_result_correction)?.text =
                    getString(R.string.eye_check_result_without_correction)
            }

            // The center row is shown with the activity's current center, which may be null.
            requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.run {
                show()
                updateCenterInformation(activity.currentlyConnectedCenter)
            }


            // Sphere below 0.25 means no addition is needed. For example, 0.0 gives the no-need
            // text, and 1.5 gives the addition text formatted with 1.5. Both outcomes mark the
            // icon as praise.
            val sphere = OS.sphere
            if (activity.correctionType == 0) {
                if (sphere < 0.25f) {
                    requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
                        getString(R.string.reading_glasses_result_no_need)
                    colorIconPraiseWarning(
                        requireView().findViewById<ImageView>(R.id.iv_result_eyes),
                        true
                    )
                } else {
                    requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
                        getString(R.string.reading_glasses_result_show_addition, OS.sphere)
                    colorIconPraiseWarning(
                        requireView().findViewById<ImageView>(R.id.iv_result_eyes),
                        true
                    )
                }
            } else {
                // Covers every correctionType except 0. It differs from the branch above only by
                // the eye-difference row added when an addition is shown.
                if (sphere < 0.25f) {
                    requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
                        getString(R.string.reading_glasses_result_no_need)
                    colorIconPraiseWarning(
                        requireView().findViewById<ImageView>(R.id.iv_result_eyes),
                        true
                    )
                } else {
                    requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
                        getString(R.string.reading_glasses_result_show_addition, OS.sphere)
                    colorIconPraiseWarning(
                        requireView().findViewById<ImageView>(R.id.iv_result_eyes),
                        true
                    )

                    requireView().findViewById<LinearLayout>(R.id.ll_result_eye_difference)?.show()
                    // Visual fatigue is a warning and its absence is praise, both read from the
                    // activity's tiredEyes flag.
                    if (activity.tiredEyes) {
                        requireView().findViewById<TextView>(R.id.tv_result_eye_difference)?.text =
                            getString(R.string.reading_glasses_result_visual_fatigue)
                        colorIconPraiseWarning(
                            requireView().findViewById<ImageView>(R.id.iv_result_eye_difference),
                            false
                        )
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_result_eye_difference)?.text =
                            getString(R.string.reading_glasses_result_no_visual_fatigue)
                        colorIconPraiseWarning(
                            requireView().findViewById<ImageView>(R.id.iv_result_eye_difference),
                            true
                        )
                    }
                }
            }

            // The limit is inclusive: a duration of 30 gets the too-fast text and a warning icon,
            // while 31 gets the good text and praise.
            if (OD.duration <= CHECK_TOO_FAST_SECONDS) {
                requireView().findViewById<TextView>(R.id.tv_result_time)?.text =
                    getString(R.string.eye_check_result_time_fast, Localization.secondsToFormattedTime(OD.duration))
                colorIconPraiseWarning(requireView().findViewById<ImageView>(R.id.iv_result_time), false)
            } else {
                requireView().findViewById<TextView>(R.id.tv_result_time)?.text =
                    getString(R.string.eye_check_result_time_good, Localization.secondsToFormattedTime(OD.duration))
                colorIconPraiseWarning(requireView().findViewById<ImageView>(R.id.iv_result_time), true)
            }

            // The available-center icon is always marked as praise.
            colorIconPraiseWarning(requireView().findViewById<ImageView>(R.id.iv_result_available_ecp), true)

            // Over 600 ms the header fades from 0 to 1 alpha while its Y moves from minus 30dp to
            // 0. At density 2.0 that start is -60 px.
            requireView().findViewById<LinearLayout>(R.id.ll_header)?.run {
                show()
                ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofFloat(
                        LinearLayout.ALPHA,
                        0f,
                        1f
                    ),
                    PropertyValuesHolder.ofFloat(
                        LinearLayout.Y,
                        -1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics),
                        0f
                    )
                ).run {
                    duration = 600
                    start()
                }
            }

            // Results fade in the same way while their X moves from plus 30dp to 0, so they slide
            // in from the right.
            requireView().findViewById<LinearLayout>(R.id.ll_results)?.run {
                show()
                ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofFloat(
                        LinearLayout.ALPHA,
                        0f,
                        1f
                    ),
                    PropertyValuesHolder.ofFloat(
                        LinearLayout.X,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics),
                        0f
                    )
                ).run {
                    duration = 600
                    start()
                }
            }

            // Research mode adds raw sphere values with two decimals, so 1.5 shows as "OS: 1.50".
            // String.format uses the default locale, so the decimal separator can be a comma.
            if (App.getSharedPreferencesManager().isResearchModeEnabled) {
                requireView().findViewById<TextView>(R.id.tv_chaching_left)?.show()
                requireView().findViewById<TextView>(R.id.tv_chaching_right)?.show()

                requireView().findViewById<TextView>(R.id.tv_chaching_left)?.text =  String.format("OS: %1.2f", OS.sphere)
                requireView().findViewById<TextView>(R.id.tv_chaching_right)?.text =  String.format("OD: %1.2f", OD.sphere)
            }

            activity.hideLoader()
        }
    }

    /**
     * Hides the loader and reports the failure. The dismiss delegate calls uploadResultsToServer
     * again, so closing the message retries the upload.
     */
    fun onRefractionUploadError() {
        val activity = activity as? ReadingGlassesActivity
        if (activity != null) {
            activity.hideLoader()
            activity.showStatus(getString(R.string.eye_check_result_data_error))
            activity.setOnDismissStatusDelegate {
                activity.uploadResultsToServer()
            }
        }
    }

    /**
     * Binds the center to the item view. The click handler looks up the activity only when tapped,
     * so a tap does nothing once the fragment is detached. It navigates with the center captured
     * at bind time.
     */
    fun updateCenterInformation(center: Center?) {
        requireView().findViewById<SingleCenterItem>(R.id.sci_current_center)
            ?.setCenter(center) {
                val activity = activity as? ReadingGlassesActivity
                if (activity != null) {
                    activity.navigateToCentersDirectory(center)
                }
            }
    }

    fun isConnected() {

    }

    fun isDisconnected() {

    }

    /**
     * Both cases set activated, and hovered alone separates praise (true) from warning (false). A
     * null view is ignored.
     */
    private fun colorIconPraiseWarning(v: ImageView?, praise: Boolean) {
        if (praise) {
            v?.run {
                isActivated = true
                isHovered = true
            }
        } else if (!praise) {
            v?.run {
                isActivated = true
                isHovered = false
            }
        }
    }

    companion object {
        const val ARG_TAG = "fragmentReadingFinish"

        /**
         * Compared against OD.duration in onRefractionUploadSuccess; that value is also passed to
         * Localization.secondsToFormattedTime.
         */
        const val CHECK_TOO_FAST_SECONDS = 30

        fun newInstance(): FragmentReadingFinish {
            return FragmentReadingFinish()
        }
    }
}
