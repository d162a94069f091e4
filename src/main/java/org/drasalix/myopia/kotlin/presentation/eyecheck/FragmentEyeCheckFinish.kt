/*
 * Shows the closing results screen for three kinds of eye check: a myopia check, a reading-glasses
 * check and a visual-acuity check. onViewCreated hides and zeroes the result sections, then asks
 * the hosting activity to upload its results and show a loader. One of the three public result
 * methods then fills the sections from two Refraction values and fades them in.
 * onResultsUploadError instead shows a retry prompt. The result methods read displayMetrics, which
 * only onViewCreated assigns, so they must run after that call has found a context.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.os.Bundle

import androidx.fragment.app.Fragment

import kotlin.math.abs

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.SingleCenterItem
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.Refraction

/**
 * A single layout serves all three check types; which sections appear and what they say depends on
 * the result method called.
 */
class FragmentEyeCheckFinish : Fragment() {

  private var warningColor: Int = 0
  /**
   * Used only to convert the 30dp animation offsets into pixels. Reading it before onViewCreated
   * sets it throws, because it is lateinit.
   */
  private lateinit var displayMetrics: DisplayMetrics

  /**
   * Inflates with attachToRoot false; the fragment framework adds the returned view to the
   * container itself.
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ) =
    inflater.inflate(R.layout.fragment_eye_check_finish, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Unless the host is an ActivityEyeCheck, every step below is skipped, including the
    // displayMetrics setup that the result methods depend on.
    val eyeCheckActivity = activity as? ActivityEyeCheck ?: return

    context?.let {
      displayMetrics = it.resources.displayMetrics
      warningColor = it.getColor(R.color.design_default_color_error)
    }
    // The center list and the two research labels stay hidden until a result method decides to
    // show them.
    requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.hide()
    requireView().findViewById<TextView>(R.id.tv_chaching_left)?.hide()
    requireView().findViewById<TextView>(R.id.tv_chaching_right)?.hide()
    requireView().findViewById<LinearLayout>(R.id.ll_header)?.hide()
    requireView().findViewById<LinearLayout>(R.id.ll_results)?.hide()
    // Alpha is also set to zero so that the later 0-to-1 fade of the header and results starts
    // from fully transparent.
    requireView().findViewById<LinearLayout>(R.id.ll_header)?.alpha = 0.0f
    requireView().findViewById<LinearLayout>(R.id.ll_results)?.alpha = 0.0f
    // The eye-difference row is shown again only when a result method finds a large enough gap
    // between the eyes.
    requireView().findViewById<LinearLayout>(R.id.ll_result_eye_difference)?.hide()

    // 0 = myopia check, 1 = reading glasses, 2 = visual acuity
    when (eyeCheckActivity.eyeCheckType) {

      // The host is safe-cast to the concrete activity for this type; if the cast fails, nothing
      // is uploaded and no loader appears. The upload is started before the loader is shown.
      0 -> {
        val myopiaCheckActivity = activity as? ActivityMyopiaCheck
        myopiaCheckActivity?.uploadResultsToServer()
        myopiaCheckActivity?.showLoader()
      }

      1 -> {
        val readingGlassesActivity = activity as? ActivityReadingGlasses
        readingGlassesActivity?.uploadResultsToServer()
        readingGlassesActivity?.showLoader()
      }

      2 -> {
        val visualAcuityActivity = activity as? ActivityVisualAcuity
        visualAcuityActivity?.uploadResultsToServer()
        visualAcuityActivity?.showLoader()

        // Only the visual-acuity check replaces the disclaimer, joining the short disclaimer and
        // the credit text with one blank line.
        requireView().findViewById<TextView>(
          R.id.tv_result_disclaimer
        )?.text = "%s\n\n%s".format(
          getString(R.string.eye_check_disclaimer_short),
          getString(R.string.fract_credit)
        )
      }
    }
  }

  /**
   * Fills the availability row and the current-center card from the most recently connected
   * center. With no center, the row gets the disconnected text. With center type 2, the whole row
   * is hidden. Otherwise the text names the center.
   */
  private fun updateCenterInformation() {
    val eyeCheckActivity = activity as? ActivityEyeCheck ?: return
    val center = App.getMostRecentlyConnectedCenter()
    if (center.isEmpty()) requireView().findViewById<TextView>(
      R.id.tv_result_available_ecp
    )?.text = getString(R.string.eye_check_result_available_disconnected)
    else if (center.getType() == 2) requireView().findViewById<LinearLayout>(
      R.id.ll_result_available_ecp
    )?.hide()
    else
      requireView().findViewById<TextView>(
        R.id.tv_result_available_ecp
      )?.text = getString(
        R.string.eye_check_result_available_connected,
        center.getNiceName()
      )
    // Configured only if the card exists in the layout. Type 7 is passed as given.
    requireView().findViewById<SingleCenterItem>(R.id.sci_current_center)?.let {
      it.setType(7)
      // The first click handler always navigates with code 5. The second picks its code from
      // eyeCheckType: 0 gives 9, 1 gives 11 and 2 gives 10. Both handlers show the loader
      // afterwards, even for a type that matched no branch.
      it.setCenter(
        center,
        { _ ->
          eyeCheckActivity.navigateToCentersDirectory(
            center,
            5
          )
          eyeCheckActivity.showLoader()
        },
        { _ ->
          when (eyeCheckActivity.eyeCheckType) {
            0 -> eyeCheckActivity
              .navigateToCentersDirectory(
                center,
                9
              )

            1 -> eyeCheckActivity
              .navigateToCentersDirectory(
                center,
                11
              )

            2 -> eyeCheckActivity
              .navigateToCentersDirectory(
                center,
                10
              )
          }
          eyeCheckActivity.showLoader()
        }
      )

    }
  }

  /**
   * results supplies the left eye (labelled OS) and fellowResults the right eye (OD), judging by
   * the eye names and research labels used below. The method fills every section and then animates
   * it in.
   */
  fun onMyopiaCheckResultsUploaded(results: Refraction, fellowResults: Refraction) {

    Utils.Log("onMyopiaCheckResultsUploaded()")

    val eyeCheckActivity = activity as? ActivityEyeCheck ?: return

    App.getMostRecentlyConnectedCenter()

    // The loader is hidden first, so it disappears even if later lookups find no view.
    eyeCheckActivity.hideLoader()

    //set up correction header
    requireView().findViewById<TextView>(R.id.tv_result_correction)?.text =
      if (eyeCheckActivity.correctionType ==
          1
      ) {
        // Only correctionType 1 counts as "with correction"; every other value gets the
        // without-correction text.
        getString(
          R.string.eye_check_result_with_correction
        )
      } else {
        getString(
          R.string.eye_check_result_without_correction
        )
      }

    //update mini center list
    requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.let {
      // updateCenterInformation runs only when the center list container exists.
      it.show()
      updateCenterInformation()
    }

    //format myopia result
    if (results.sphere >= MYOPIA_THRESHOLD &&
      fellowResults.sphere >=
      MYOPIA_THRESHOLD
    ) {
      // Both spheres are at or above -0.75, for example -0.5 and 0.0. This is the only myopia case
      // that gets the praise icon.
      if (eyeCheckActivity.correctionType == 1)
        requireView().findViewById<TextView>(
          R.id.tv_result_eyes
        )?.text =
          getString(R.string.myopia_check_result_both_good_corrected)
      else
        requireView().findViewById<TextView>(
          R.id.tv_result_eyes
        )?.text =
          getString(
            R.string.myopia_check_result_both_good_uncorrected
          )
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eyes
        ),
        true
      )
    } else if (results.sphere < MYOPIA_THRESHOLD &&
      fellowResults.sphere <
      MYOPIA_THRESHOLD
    ) {
      // Both spheres are below -0.75, for example -1.0 and -2.25, so both eyes are reported poor.
      if (eyeCheckActivity.correctionType == 1)
        requireView().findViewById<TextView>(
          R.id.tv_result_eyes
        )?.text =
          getString(R.string.myopia_check_result_both_poor_corrected)
      else
        requireView().findViewById<TextView>(
          R.id.tv_result_eyes
        )?.text =
          getString(
            R.string.myopia_check_result_both_poor_uncorrected
          )
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eyes
        ),
        false
      )
    } else {
      // Mixed case: exactly one eye passes the threshold. For -0.5 (left) and -1.5 (right), the
      // left eye passes, so the left eye name is inserted. Otherwise the right eye name is
      // inserted.
      if (results.sphere >= MYOPIA_THRESHOLD) {
        if (eyeCheckActivity.correctionType == 1)
          requireView().findViewById<TextView>(
            R.id.tv_result_eyes
          )?.text = getString(
            R.string.myopia_check_result_good_poor_corrected,
            getString(R.string.left_eye)
          )
        else
          requireView().findViewById<TextView>(
            R.id.tv_result_eyes
          )?.text = getString(
            R.string.myopia_check_result_good_poor_uncorrected,
            getString(R.string.left_eye)
          )
      } else {
        if (eyeCheckActivity.correctionType == 1)
          requireView().findViewById<TextView>(
            R.id.tv_result_eyes
          )?.text = getString(
            R.string.myopia_check_result_good_poor_corrected,
            getString(R.string.right_eye)
          )
        else
          requireView().findViewById<TextView>(
            R.id.tv_result_eyes
          )?.text = getString(
            R.string.myopia_check_result_good_poor_uncorrected,
            getString(R.string.right_eye)
          )
      }
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eyes
        ),
        false
      )
    }

    //format myopia difference
    if (abs(results.sphere - fellowResults.sphere) >= AMBLYOPIA_THRESHOLD) {
      requireView().findViewById<LinearLayout>(
        R.id.ll_result_eye_difference
      )?.show()
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eye_difference
        ),
        false
      )
      if (results.sphere > fellowResults.sphere)
        requireView().findViewById<TextView>(
          R.id.tv_result_eye_difference
        ).text =
          getString(
            R.string.myopia_check_result_sphere_difference,
            getString(R.string.left_eye),
            getString(R.string.right_eye)
          )
      else
        requireView().findViewById<TextView>(
          R.id.tv_result_eye_difference
        ).text =
          getString(
            R.string.myopia_check_result_sphere_difference,
            getString(R.string.right_eye),
            getString(R.string.left_eye)
          )
    }

    //format myopia duration
    val duration = results.duration + fellowResults.duration
    // A total of 30 or less gets the "fast" wording with a warning icon. Above 30 it gets the
    // "good" wording with praise. For example, 12 + 20 = 32 takes the good branch.
    if (duration <= 30)
      requireView().findViewById<TextView>(
        R.id.tv_result_time
      )?.text = getString(
        R.string.eye_check_result_time_fast,
        Localization.secondsToFormattedTime(duration)
      )
    else
      requireView().findViewById<TextView>(
        R.id.tv_result_time
      )?.text = getString(
        R.string.eye_check_result_time_good,
        Localization.secondsToFormattedTime(duration)
      )
    if (duration <= 30)
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_time
        ),
        false
      )
    else
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_time
        ),
        true
      )

    //update availability info
    colorIconPraiseWarning(
      requireView().findViewById(
        R.id.iv_result_available_ecp
      ),
      true
    )

    // The header fades from 0 to 1 and slides its Y from 30dp above the parent's top edge down to
    // Y = 0, over 600 ms. At a density of 2.0, that starts at -60px.
    requireView().findViewById<LinearLayout>(R.id.ll_header)?.let {
      it.show()
      val headerAnimation = ObjectAnimator.ofPropertyValuesHolder(
        it,
        PropertyValuesHolder.ofFloat(
          View.ALPHA,
          0.0f,
          1.0f
        ),
        PropertyValuesHolder.ofFloat(
          View.Y,
          -1.0f *
            TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP,
              30f,
              displayMetrics
            ),
          0.0f
        )
      )
      headerAnimation.duration = 600L
      headerAnimation.start()
    }
    // The results block fades in the same way while sliding in from 30dp to the right, ending at X
    // = 0.
    requireView().findViewById<LinearLayout>(R.id.ll_results)?.let {
      it.show()
      val headerAnimation = ObjectAnimator.ofPropertyValuesHolder(
        it,
        PropertyValuesHolder.ofFloat(
          View.ALPHA,
          0.0f,
          1.0f
        ),
        PropertyValuesHolder.ofFloat(
          View.X,
          TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30f,
            displayMetrics
          ),
          0.0f
        )
      )
      headerAnimation.duration = 600L
      headerAnimation.start()
    }

    // Research mode shows the raw sphere values with two decimals, for example "OS: -1.25". The
    // default locale decides the decimal separator.
    if (App.sharedPreferencesManager.researchModeEnabled) {
      requireView().findViewById<TextView>(R.id.tv_chaching_left)?.show()
      requireView().findViewById<TextView>(R.id.tv_chaching_right)?.show()
      requireView().findViewById<TextView>(R.id.tv_chaching_left)?.text =
        String.format("OS: %1.2f", results.sphere)
      requireView().findViewById<TextView>(R.id.tv_chaching_right)?.text =
        String.format("OD: %1.2f", fellowResults.sphere)
    }

  }

  /**
   * Same result screen for reading glasses. Here results.sphere is treated as the needed addition,
   * and only fellowResults.duration is used for timing.
   */
  fun onReadingGlassesResultsUploaded(
    results: Refraction,
    fellowResults: Refraction
  ) {
    Utils.Log("onResultsUploadSuccess()")

    // The host must be an ActivityReadingGlasses itself, not merely an ActivityEyeCheck.
    val eyeCheckActivity = activity as? ActivityReadingGlasses ?: return

    eyeCheckActivity.hideLoader()

    //set up correction header
    requireView().findViewById<TextView>(R.id.tv_result_correction)
      ?.text = if (eyeCheckActivity.correctionType == 1)
      getString(
        R.string.eye_check_result_with_correction
      )
    else getString(R.string.eye_check_result_without_correction)

    //update mini center list
    requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.let {
      it.show()
      updateCenterInformation()
    }

    // An addition below 0.25 means no reading glasses are needed. From 0.25 upward, the addition
    // value is inserted into the text. Both outcomes use the praise icon.
    val difference = results.sphere
    // For correctionType 0 only the eyes row is filled. Any other type also shows the fatigue row
    // when the addition is 0.25 or more.
    if (eyeCheckActivity.correctionType == 0) {
      if (difference < 0.25f) {
        requireView().findViewById<TextView>(R.id.tv_result_eyes)
          ?.text = getString(
          R.string.reading_glasses_result_no_need
        )
        colorIconPraiseWarning(
          requireView().findViewById(
            R.id.iv_result_eyes
          ),
          true
        )
      } else {
        requireView().findViewById<TextView>(R.id.tv_result_eyes)
          ?.text = getString(
          R.string.reading_glasses_result_show_addition,
          results.sphere
        )
        colorIconPraiseWarning(
          requireView().findViewById(
            R.id.iv_result_eyes
          ),
          true
        )
      }
    } else {
      if (difference < 0.25f) {
        requireView().findViewById<TextView>(R.id.tv_result_eyes)
          ?.text = getString(
          R.string.reading_glasses_result_no_need
        )
        colorIconPraiseWarning(
          requireView().findViewById(
            R.id.iv_result_eyes
          ),
          true
        )
      } else {
        requireView().findViewById<TextView>(R.id.tv_result_eyes)
          ?.text = getString(
          R.string.reading_glasses_result_show_addition,
          results.sphere
        )
        colorIconPraiseWarning(
          requireView().findViewById(
            R.id.iv_result_eyes
          ),
          true
        )
        requireView().findViewById<LinearLayout>(
          R.id.ll_result_eye_difference
        )?.show()
        // The tiredEyes flag on the host picks between the visual-fatigue text with a warning icon
        // and the no-fatigue text with praise. For example, an addition of 1.0 with tiredEyes set
        // shows the fatigue warning.
        if (eyeCheckActivity.tiredEyes) {
          requireView().findViewById<TextView>(
            R.id.tv_result_eye_difference
          )?.text =
            getString(R.string.reading_glasses_result_visual_fatigue)
          colorIconPraiseWarning(
            requireView().findViewById(
              R.id.iv_result_eye_difference
            ),
            false
          )
        } else {
          requireView().findViewById<TextView>(
            R.id.tv_result_eye_difference
          )?.text =
            getString(
              R.string.reading_glasses_result_no_visual_fatigue
            )
          colorIconPraiseWarning(
            requireView().findViewById(
              R.id.iv_result_eye_difference
            ),
            true
          )
        }
      }
    }
    // A duration of 15 seconds or less gets the "fast" wording and a warning icon. Anything longer
    // gets "good" with praise.
    val duration = fellowResults.duration
    if (duration <= 15) {
      requireView().findViewById<TextView>(R.id.tv_result_time)
        ?.text = getString(
        R.string.eye_check_result_time_fast,
        Localization.secondsToFormattedTime(duration)
      )
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_time
        ),
        false
      )
    } else {
      requireView().findViewById<TextView>(R.id.tv_result_time)
        ?.text = getString(
        R.string.eye_check_result_time_good,
        Localization.secondsToFormattedTime(duration)
      )
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_time
        ),
        true
      )
    }

    //update availability info
    colorIconPraiseWarning(
      requireView().findViewById(
        R.id.iv_result_available_ecp
      ),
      true
    )

    // Same fade and 30dp slide-down of the header as in the myopia result.
    requireView().findViewById<LinearLayout>(R.id.ll_header)?.let {
      it.show()
      val headerAnimation = ObjectAnimator.ofPropertyValuesHolder(
        it,
        PropertyValuesHolder.ofFloat(
          View.ALPHA,
          0.0f,
          1.0f
        ),
        PropertyValuesHolder.ofFloat(
          View.Y,
          -1f *
            TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP,
              30f,
              displayMetrics
            ),
          0.0f
        )
      )
      headerAnimation.duration = 600L
      headerAnimation.start()
    }
    // Same fade and 30dp slide-in from the right for the results block.
    requireView().findViewById<LinearLayout>(R.id.ll_results)?.let {
      it.show()
      val headerAnimation = ObjectAnimator.ofPropertyValuesHolder(
        it,
        PropertyValuesHolder.ofFloat(
          View.ALPHA,
          0.0f,
          1.0f
        ),
        PropertyValuesHolder.ofFloat(
          View.X,
          TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30f,
            displayMetrics
          ),
          0.0f
        )
      )
      headerAnimation.duration = 600L
      headerAnimation.start()
    }

    // Prints the raw sphere values of both eyes with two decimals.
    if (App.sharedPreferencesManager.researchModeEnabled) {
      requireView().findViewById<TextView>(R.id.tv_chaching_left)?.show()
      requireView().findViewById<TextView>(R.id.tv_chaching_right)?.show()
      requireView().findViewById<TextView>(R.id.tv_chaching_left)?.text =
        String.format("OS: %1.2f", results.sphere)
      requireView().findViewById<TextView>(R.id.tv_chaching_right)?.text =
        String.format("OD: %1.2f", fellowResults.sphere)
    }
    eyeCheckActivity.hideLoader()
  }

  /**
   * Fills the screen from visual-acuity scores, again with results as the left eye and
   * fellowResults as the right. The duration limit here is 60.
   */
  fun onVisualAcuityResultsUploaded(
    results: Refraction,
    fellowResults: Refraction
  ) {
    Utils.Log("onVisualAcuityResultsUploaded()")

    val eyeCheckActivity = activity as? ActivityVisualAcuity ?: return
    // Holds the research-mode display values. They stay 0 unless research mode is enabled.
    var positionLeftResult = 0f
    var positionRightResult = 0f
    eyeCheckActivity.hideLoader()

    //set up correction header
    requireView().findViewById<TextView>(R.id.tv_result_correction)?.text =
      if (eyeCheckActivity.correctionType ==
          1
      ) getString(
        R.string.eye_check_result_with_correction
      ) else getString(R.string.eye_check_result_without_correction)

    //update mini center list
    requireView().findViewById<LinearLayout>(R.id.ll_centers_connected)?.let {
      it.show()
      updateCenterInformation()
    }

    // Both acuities at or above 0.75, for example 0.8 and 1.0, gets the both-good text and praise.
    if (results.visualAcuity >= VA_GOOD_THRESHOLD && fellowResults.visualAcuity >=
      VA_GOOD_THRESHOLD
    ) {
      requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
        getString(R.string.eye_check_result_va_both_good)
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eyes
        ),
        true
      )
    } else if (results.visualAcuity < VA_GOOD_THRESHOLD && fellowResults.visualAcuity <
      VA_GOOD_THRESHOLD
    ) {
      requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
        getString(R.string.eye_check_result_va_both_poor)
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eyes
        ),
        false
      )
    } else {
      // Mixed case: for 0.9 (left) and 0.5 (right), only the left eye reaches 0.75, so the left
      // eye name is inserted.
      if (results.visualAcuity >= VA_GOOD_THRESHOLD) {
        requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
          getString(
            R.string.eye_check_result_va_good_poor,
            getString(R.string.left_eye)
          )
      } else {
        requireView().findViewById<TextView>(R.id.tv_result_eyes)?.text =
          getString(
            R.string.eye_check_result_va_good_poor,
            getString(R.string.right_eye)
          )
      }
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eyes
        ),
        false
      )
    }

    //format va difference
    if (abs(results.visualAcuity - fellowResults.visualAcuity) >=
      VA_AMBLYOPIA_THRESHOLD
    ) {
      requireView().findViewById<LinearLayout>(
        R.id.ll_result_eye_difference
      )?.show()
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_eye_difference
        ),
        false
      )
      if (results.visualAcuity > fellowResults.visualAcuity)
        requireView().findViewById<TextView>(
          R.id.tv_result_eye_difference
        ).text =
          getString(
            R.string.eye_check_result_va_difference,
            getString(R.string.left_eye),
            getString(R.string.right_eye)
          )
      else
        requireView().findViewById<TextView>(
          R.id.tv_result_eye_difference
        ).text =
          getString(
            R.string.eye_check_result_va_difference,
            getString(R.string.right_eye),
            getString(R.string.left_eye)
          )
    }

    //format duration
    val duration = results.duration + fellowResults.duration
    if (duration <= 60) {
      requireView().findViewById<TextView>(R.id.tv_result_time)
        ?.text = getString(
        R.string.eye_check_result_time_fast,
        Localization.secondsToFormattedTime(duration)
      )
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_time
        ),
        false
      )
    } else {
      requireView().findViewById<TextView>(R.id.tv_result_time)
        ?.text = getString(
        R.string.eye_check_result_time_good,
        Localization.secondsToFormattedTime(duration)
      )
      colorIconPraiseWarning(
        requireView().findViewById(
          R.id.iv_result_time
        ),
        true
      )
    }

    //update availability info
    colorIconPraiseWarning(
      requireView().findViewById(
        R.id.iv_result_available_ecp
      ),
      true
    )

    // Same header animation as the other two result methods.
    requireView().findViewById<LinearLayout>(R.id.ll_header)?.let {
      it.show()
      val headerAnimation = ObjectAnimator.ofPropertyValuesHolder(
        it,
        PropertyValuesHolder.ofFloat(
          View.ALPHA,
          0.0f,
          1.0f
        ),
        PropertyValuesHolder.ofFloat(
          View.Y,
          -1f *
            TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP,
              30f,
              displayMetrics
            ),
          0.0f
        )
      )
      headerAnimation.duration = 600L
      headerAnimation.start()
    }
    // Same results-block animation as the other two result methods.
    requireView().findViewById<LinearLayout>(R.id.ll_results)?.let {
      it.show()
      val headerAnimation = ObjectAnimator.ofPropertyValuesHolder(
        it,
        PropertyValuesHolder.ofFloat(
          View.ALPHA,
          0.0f,
          1.0f
        ),
        PropertyValuesHolder.ofFloat(
          View.X,
          TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30f,
            displayMetrics
          ),
          0.0f
        )
      )
      headerAnimation.duration = 600L
      headerAnimation.start()
    }

    if (App.sharedPreferencesManager.researchModeEnabled) {
      requireView().findViewById<TextView>(R.id.tv_chaching_left)?.show()
      requireView().findViewById<TextView>(R.id.tv_chaching_right)?.show()
      // The displayed value is scaled by stimulus color: blueOnBlack multiplies by 1.5,
      // blackOnWhite by 1.1, and any other color, including an unmatched string, keeps the raw
      // value. For example, 0.6 on blueOnBlack shows "OS: 0.900".
      when (results.stimulusColor) {
        "blueOnBlack" -> positionLeftResult = results.visualAcuity * 1.5f
        "blackOnWhite" -> positionLeftResult = results.visualAcuity * 1.1f
        else -> positionLeftResult = results.visualAcuity
      }
      when (fellowResults.stimulusColor) {
        "blueOnBlack" -> positionRightResult = fellowResults.visualAcuity * 1.5f
        "blackOnWhite" -> positionRightResult = fellowResults.visualAcuity * 1.1f
        else -> positionRightResult = fellowResults.visualAcuity
      }

      // Three decimals are shown here, unlike the two used for sphere values.
      requireView().findViewById<TextView>(R.id.tv_chaching_left)?.text =
        String.format("OS: %1.3f", positionLeftResult)
      requireView().findViewById<TextView>(R.id.tv_chaching_right)?.text =
        String.format("OD: %1.3f", positionRightResult)

    }
    eyeCheckActivity.hideLoader()
  }

  /**
   * Handles a failed upload. It hides the loader and, for type 0, 1 or 2, shows an error status
   * whose action is a bound reference that calls uploadResultsToServer again on that same
   * activity. Other types only hide the loader.
   */
  fun onResultsUploadError() {
    val eyeCheckActivity = activity as? ActivityEyeCheck ?: return

    eyeCheckActivity.hideLoader()
    when (eyeCheckActivity.eyeCheckType) {

      0 -> {
        // If the host is not the matching activity, the safe cast yields null and no status is
        // shown.
        val myopiaCheckActivity = activity as? ActivityMyopiaCheck
        myopiaCheckActivity?.showStatus(
          getString(
            R.string.eye_check_result_data_error
          ),
          myopiaCheckActivity::uploadResultsToServer
        )
      }

      1 -> {
        val readingGlassesActivity = activity as? ActivityReadingGlasses
        readingGlassesActivity?.showStatus(
          getString(
            R.string.eye_check_result_data_error
          ),
          readingGlassesActivity::uploadResultsToServer
        )
      }

      2 -> {
        val visualAcuityActivity = activity as? ActivityVisualAcuity
        visualAcuityActivity?.showStatus(
          getString(
            R.string.eye_check_result_data_error
          ),
          visualAcuityActivity::uploadResultsToServer
        )
      }
    }
  }

  /**
   * Icon state is carried by two view flags. Praise sets activated and hovered, a warning sets
   * activated only, so every icon passed here ends up activated. A null view changes nothing.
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
    /**
     * A sphere at or above this value counts as a good eye in the myopia check; -0.75 itself
     * counts as good.
     */
    const val MYOPIA_THRESHOLD = -0.75f
    /**
     * Minimum absolute sphere gap between the eyes that shows the eye-difference row.
     */
    const val AMBLYOPIA_THRESHOLD = 2f
    /**
     * An acuity at or above this value counts as a good eye in the visual-acuity check.
     */
    const val VA_GOOD_THRESHOLD = 0.75f
    /**
     * Minimum absolute acuity gap between the eyes that shows the eye-difference row.
     */
    const val VA_AMBLYOPIA_THRESHOLD = 0.3f

    const val ARG_TAG = "fragmentEyeCheckFinish"

    /**
     * Creates the fragment with no arguments; everything it shows comes from the host activity and
     * the result calls.
     */
    fun newInstance() = FragmentEyeCheckFinish()

  }

}
