/*
 * Shows the end screen of a myopia check and fills it in once the host activity has uploaded the
 * results. onViewCreated logs an analytics event, hides the result blocks and sets their alpha to
 * zero, then asks the MyopiaControlActivity host to upload and show its loader. The host then
 * reports back through onRefractionUploadSuccess, which writes texts and icon states from the OS
 * and OD refractions and fades and slides the blocks in, or through onRefractionUploadError, which
 * shows a status that retries the upload when dismissed. The success path reads displayMetrics, so
 * it relies on onViewCreated having run with a non-null context.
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

import com.google.firebase.analytics.FirebaseAnalytics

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

class FragmentMyopiaFinish : Fragment() {

    /**
     * Set in onViewCreated and read only to turn 30dp into pixels for the result animations; as
     * lateinit, reading it before it is set throws.
     */
    private lateinit var displayMetrics: DisplayMetrics

    private var warningColor = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_myopia_finish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Firebase: Log myopia control finished event
        (lifecycleActivity as? MyopiaControlActivity)?.let {
            // The event is logged each time the view is created, and only when the host is a
            // MyopiaControlActivity; any other host skips it silently.
            FirebaseAnalytics.getInstance(it)
                    .logEvent("myopia_control_finished", Bundle())
        }

        // With a null context both fields keep their defaults, and displayMetrics stays
        // uninitialised.
        context?.let {
            displayMetrics = it.resources.displayMetrics
            warningColor = it.getColor(R.color.design_default_color_error)
        }

        // Stays hidden until the success callback shows it together with the current center.
        requireView()
                .findViewById<LinearLayout>(R.id.ll_centers_connected)
                ?.hide()

        // These research-mode sphere readouts stay hidden unless the success callback finds
        // research mode enabled.
        requireView().findViewById<TextView>(R.id.tv_chaching_left)?.hide()
        requireView().findViewById<TextView>(R.id.tv_chaching_right)?.hide()

        // Hide layout results
        requireView().findViewById<LinearLayout>(R.id.ll_header)?.hide()
        requireView().findViewById<LinearLayout>(R.id.ll_results)?.hide()

        // Prepare for animation
        requireView().findViewById<LinearLayout>(R.id.ll_header)?.alpha = 0f
        // Alpha 0 matches the start value of the success animators, so the blocks do not flash at
        // full opacity when they are shown.
        requireView().findViewById<LinearLayout>(R.id.ll_results)?.alpha = 0f

        // Hide results information about differences in eye results
        requireView().findViewById<LinearLayout>(R.id.ll_result_eye_difference)?.hide()

        // Upload results to server
        (lifecycleActivity as? MyopiaControlActivity)?.let {
            // The upload is started before the loader is shown; the outcome arrives later through
            // onRefractionUploadSuccess or onRefractionUploadError, and both of them hide the
            // loader again.
            it.uploadResultsToServer()
            it.showLoader()
        }
    }

    /**
     * Chooses one of four verdicts by comparing each sphere with MYOPIA_THRESHOLD (inclusive),
     * then adds the eye-difference, duration and care rows and animates everything in. Example:
     * with OS -0.50 and OD -1.25, the first two checks fail and OS >= -0.75 holds, so the left-eye
     * text and a warning icon are used. The delta of 0.75 then shows the difference row with the
     * left eye named first.
     */
    fun onRefractionUploadSuccess(OS: Refraction, OD: Refraction) {
        Utils.Log("onResultsUploadSuccess()")

        // Hide progress dialog
        (lifecycleActivity as? MyopiaControlActivity)?.run {
            // Hide loading dialog (marked loading)
            hideLoader()

            // Correction type
            if (correctionType == 1) {
                // Inside run, getString and correctionType resolve on the activity, while
                // requireView belongs to the fragment; any correctionType other than 1 selects the
                // without-correction text.
                requireView()
                        .findViewById<TextView>(R.id.tv_result_correction)
                        ?.text = getString(R.string.eye_check_result_with_correction)
            } else {
                requireView()
                        .findViewById<TextView>(R.id.tv_result_correction)
                        ?.text = getString(R.string.eye_check_result_without_correction)
            }

            // Center connected block
            requireView()
                    .findViewById<LinearLayout>(R.id.ll_centers_connected)
                    ?.let {
                        it.show()
                        // currentlyConnectedCenter comes from the activity and may be null; it is
                        // passed unchanged to updateCenterInformation.
                        updateCenterInformation(currentlyConnectedCenter)
                    }

            // Success
            if (OS.sphere >= MYOPIA_THRESHOLD && OD.sphere >= MYOPIA_THRESHOLD) {
                // Both eyes are at or above the threshold, so an OS or OD of exactly -0.75 still
                // counts here.
                if (correctionType == 1) {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(R.string.myopia_check_result_both_good_corrected)
                } else {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(R.string.myopia_check_result_both_good_uncorrected)
                }

                requireView()
                        .findViewById<ImageView>(R.id.iv_result_eyes)
                        ?.let { v -> colorIconPraiseWarning(v, true) }
            }

            // Fail
            else if (OS.sphere < MYOPIA_THRESHOLD && OD.sphere < MYOPIA_THRESHOLD) {
                // Both eyes are below the threshold.
                if (correctionType == 1) {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(R.string.myopia_check_result_both_poor_corrected)
                } else {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(R.string.myopia_check_result_both_poor_uncorrected)
                }

                requireView()
                        .findViewById<ImageView>(R.id.iv_result_eyes)
                        ?.let { v -> colorIconPraiseWarning(v, false) }

            }

            // Left only
            else if (OS.sphere >= MYOPIA_THRESHOLD) {
                // Only OS meets the threshold, so the left-eye string is passed into the good/poor
                // message.
                if (correctionType == 1) {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(
                                    R.string.myopia_check_result_good_poor_corrected,
                                    getString(R.string.left_eye)
                            )
                } else {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(
                                    R.string.myopia_check_result_good_poor_uncorrected,
                                    getString(R.string.left_eye)
                            )
                }

                requireView()
                        .findViewById<ImageView>(R.id.iv_result_eyes)
                        ?.let { v -> colorIconPraiseWarning(v, false) }

            }

            // Right only
            else {
                // Reached only when OD alone meets the threshold, because the earlier branches
                // cover both, neither and OS alone.
                if (correctionType == 1) {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(
                                    R.string.myopia_check_result_good_poor_corrected,
                                    getString(R.string.right_eye)
                            )
                } else {
                    requireView()
                            .findViewById<TextView>(R.id.tv_result_eyes)
                            ?.text = getString(
                                    R.string.myopia_check_result_good_poor_uncorrected,
                                    getString(R.string.right_eye)
                            )
                }

                requireView()
                        .findViewById<ImageView>(R.id.iv_result_eyes)
                        ?.let { v -> colorIconPraiseWarning(v, false) }

            }

            // Difference in eyes results
            val sphereDelta = abs(OS.sphere - OD.sphere)
                // The comparison is inclusive. OS -1.00 with OD -0.75 gives 0.25 and shows the
                // row, while equal spheres give 0 and leave it hidden from onViewCreated.
                if (sphereDelta >= AMBLYOPIA_THRESHOLD) {
                    requireView()
                            .findViewById<LinearLayout>(R.id.ll_result_eye_difference)
                            ?.show()

                    requireView()
                            .findViewById<ImageView>(R.id.iv_result_eye_difference)
                            ?.let { v -> colorIconPraiseWarning(v, false) }

                    // The eye with the higher sphere is named first; a tie cannot reach this point
                    // because its delta is 0.
                    if (OS.sphere > OD.sphere) {
                        requireView()
                                .findViewById<TextView>(R.id.tv_result_eye_difference)
                                .text = getString(
                                        R.string.myopia_check_result_sphere_difference,
                                        getString(R.string.left_eye),
                                        getString(R.string.right_eye)
                        )
                    } else {
                        requireView()
                                .findViewById<TextView>(R.id.tv_result_eye_difference)
                                .text = getString(
                                        R.string.myopia_check_result_sphere_difference,
                                        getString(R.string.right_eye),
                                        getString(R.string.left_eye)
                        )
                    }
                }

            // Time
            val time = OS.duration + OD.duration
            // Both durations are added and formatted as seconds. For example, 90 + 80 = 170 is at
            // or under 180, so it gets the fast text and a warning icon, and 181 or more gets the
            // good text.
            if (time <= CHECK_TOO_FAST_SECONDS) {
                requireView()
                        .findViewById<TextView>(R.id.tv_result_time)
                        ?.setText(
                                getString(
                                        R.string.eye_check_result_time_fast,
                                        Localization.secondsToFormattedTime(time)
                                )
                        )
                requireView()
                        .findViewById<ImageView>(R.id.iv_result_time)
                        ?.let { v -> colorIconPraiseWarning(v, false) }
            } else {
                requireView()
                        .findViewById<TextView>(R.id.tv_result_time)
                        ?.setText(
                                getString(
                                        R.string.eye_check_result_time_good,
                                        Localization.secondsToFormattedTime(time)
                                )
                        )
                requireView()
                        .findViewById<ImageView>(R.id.iv_result_time)
                        ?.let { v -> colorIconPraiseWarning(v, true) }
            }

            // Available care
            requireView()
                    .findViewById<ImageView>(R.id.iv_result_available_ecp)
                    ?.let { v -> colorIconPraiseWarning(v, true) }

            // Calculate 30dp X and Y axis coordination translation
            val xValue = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30f,
                    displayMetrics
            )

            // Animate result header
            requireView().findViewById<LinearLayout>(R.id.ll_header)?.let {
                // The block must be made visible before animating, otherwise the alpha change
                // would not be seen.
                it.show()
                val pvhAlpha: PropertyValuesHolder =
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0F, 1F)

                // This animates the absolute View.Y from -xValue up to 0, not a translation. At a
                // density of 2, the header moves from 60px above its parent's top edge to the top
                // edge.
                val pvhTransitionX =
                        PropertyValuesHolder.ofFloat(View.Y, -xValue, 0F)

                val animHeader = ObjectAnimator.ofPropertyValuesHolder(
                        it, pvhAlpha, pvhTransitionX
                )
                // Both animators run for 600 ms and start back to back, so the header and the
                // results move at the same time.
                animHeader.duration = 600
                animHeader.start()
            }

            // Animate results
            requireView().findViewById<LinearLayout>(R.id.ll_results)?.let {
                it.show()
                val pvhAlpha: PropertyValuesHolder =
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0F, 1F)

                // The results block slides on absolute View.X from xValue to 0, from the right to
                // the parent's left edge, while it fades in.
                val pvhTransitionX =
                        PropertyValuesHolder.ofFloat(View.X, xValue, 0F)

                val animHeader = ObjectAnimator.ofPropertyValuesHolder(
                        it, pvhAlpha, pvhTransitionX
                )
                animHeader.duration = 600
                animHeader.start()
            }

            // Researchers data
            if (App.sharedPreferencesManager.isResearchModeEnabled()) {
                // Caching indicator
                requireView().findViewById<TextView>(R.id.tv_chaching_left)?.show()
                requireView().findViewById<TextView>(R.id.tv_chaching_right)?.show()
                // Uses the default locale and two decimals, so -0.75 is shown as "OS: -0.75", and
                // a locale with a decimal comma shows a comma.
                requireView().findViewById<TextView>(R.id.tv_chaching_left)?.text = String.format(
                    "OS: %1.2f",
                    OS.sphere)
                requireView().findViewById<TextView>(R.id.tv_chaching_right)?.text = String.format(
                    "OD: %1.2f",
                    OD.sphere)
            }
        }
    }

    /**
     * Each dismissal starts a new upload without showing the loader again, so a second failure
     * comes back here and arms the same retry.
     */
    fun onRefractionUploadError() {
        // Show the error and retry the upload when the status is dismissed
        (lifecycleActivity as? MyopiaControlActivity)?.let {
            it.hideLoader()
            it.showStatus(getString(R.string.eye_check_result_data_error))
            it.setOnDismissStatusDelegate(Runnable { it.uploadResultsToServer() })
        }
    }

    /**
     * The click handler captures the same center, which may be null, and asks the host to open the
     * centers directory with it.
     */
    fun updateCenterInformation(center: Center?) {
        // Throws if called before the view exists or after it is destroyed, because requireView is
        // used.
        val singleCenter = requireView().findViewById<SingleCenterItem>(R.id.sci_current_center)
        singleCenter?.setCenter(center) {
            (lifecycleActivity as? MyopiaControlActivity)?.navigateToCentersDirectory(center)
        }
    }

    fun isConnected() {
    }

    fun isDisconnected() {
    }

    /**
     * Both outcomes set isActivated, and praise differs from warning only by isHovered being true,
     * so any drawable state on the icon sees exactly these two combinations.
     */
    private fun colorIconPraiseWarning(v: ImageView?, praise: Boolean) {
        if (praise) {
            v?.isActivated = true
            v?.isHovered = true
        } else if (!praise) {
            v?.isActivated = true
            v?.isHovered = false
        }
    }

    companion object {
        const val ARG_TAG = "fragmentMyopiaFinish"

        /**
         * The limit is in seconds, so 180 is three minutes, and a combined duration equal to it is
         * still rated too fast.
         */
        const val CHECK_TOO_FAST_SECONDS = 180

        /**
         * Sphere values at or above this count as good, so -0.50 passes and -1.00 does not.
         */
        const val MYOPIA_THRESHOLD: Float = -0.75F

        /**
         * Sphere differences at or above this show the eye-difference row.
         */
        const val AMBLYOPIA_THRESHOLD = 0.25F

        /**
         * The fragment takes no arguments, so the factory only constructs it.
         */
        fun newInstance(): FragmentMyopiaFinish {
            return FragmentMyopiaFinish()
        }
    }
}
