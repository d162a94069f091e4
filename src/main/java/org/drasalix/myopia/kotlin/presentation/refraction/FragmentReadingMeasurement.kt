/*
 * Runs a reading-distance measurement screen that shows a stimulus, either a random quote or
 * another stimulus type, and resizes it as the measured face distance changes. Distance readings
 * come from ReadingGlassesActivity through shareDistanceInterface. Each reading is pushed into a
 * five-sample MeanFloat, and the result moves the distance marker and rescales the stimulus. The
 * screen starts in the move-closer step and switches once to the move-away step when the mean
 * drops below MOVE_CLOSER_DISTANCE and more than three seconds have passed since onViewCreated. In
 * the move-away step the confirm button turns the current mean distance into a sphere value and
 * passes it back to the activity.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.util.concurrent.ThreadLocalRandom

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.DistanceMarker
import org.drasalix.myopia.java.ui.ScalingTextView
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.MeanFloat
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.extensions.fadeIn
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show

class FragmentReadingMeasurement : Fragment() {

	private val meanDistance = MeanFloat(5, MOVE_CLOSER_DISTANCE.toFloat())
	/**
	 * Starts exactly at the threshold, so the strict less-than check in onFaceDetected cannot
	 * trigger the step change before a face is detected.
	 */
	private var currentMeanDistance = MOVE_CLOSER_DISTANCE.toFloat()
	private var timestampWhenStarted = 0L

	private var stimulusColor = "blueOnBlack"
	private var stimulusType = "text"
	private var currentVisualAcuity = 0f
	private var displayHeight = 1920
	private lateinit var interfaceConfig: Bundle

	// Quotes:
	private val quotes = ArrayList<CharSequence>(5)
	private var currentQuote: CharSequence = ""

	private var stimulusLCA = 0f

	private var currentStep = STEP_MOVE_CLOSER
	private lateinit var moveAwayFader: ObjectAnimator
	/**
	 * Set by fadeListener while an instructions fade runs; showMoveCloser and hideMoveCloser start
	 * no new fade while it is true, so a running fade is never restarted halfway.
	 */
	private var fadeInProgress = false
	private val fadeListener = object : Animator.AnimatorListener {
		override fun onAnimationStart(animation: Animator?) {
			fadeInProgress = true
		}

		override fun onAnimationEnd(animation: Animator?) {
			fadeInProgress = false
		}

		override fun onAnimationCancel(animation: Animator?) {
			fadeInProgress = false
		}

		override fun onAnimationRepeat(animation: Animator?) {
			// unused
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_reading_measurement, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		if (context != null) {
			quotes.apply {
				add(getText(R.string.quote_einstein_1))
				add(getText(R.string.quote_einstein_2))
				add(getText(R.string.quote_einstein_3))
				add(getText(R.string.quote_einstein_4))
				add(getText(R.string.quote_einstein_5))
				currentQuote = get(ThreadLocalRandom.current().nextInt(0, size))
			}
		}

		(lifecycleActivity as? ReadingGlassesActivity)?.run {
			// Keeps the 1920 default when the activity reports no display height.
			this@FragmentReadingMeasurement.displayHeight = this.displayHeight ?: this@FragmentReadingMeasurement.displayHeight
			interfaceConfig = this.getInterfaceConfig()
			val xdpi = this@FragmentReadingMeasurement.resources.displayMetrics.xdpi
			// Picks the starting acuity from horizontal density, for example xdpi 250 gives 0.25
			// and xdpi 420 gives 0.3.
			currentVisualAcuity = when {
				xdpi <= 200 -> 0.2f
				xdpi <= 300 -> 0.25f
				else -> 0.3f
			}
			if (correctionType == 1)
				view.findViewById<TextView>(R.id.tv_subheading2)?.show()
		}

		// interfaceConfig is assigned only in the block above, so this read needs the host to be a
		// ReadingGlassesActivity.
		if (!interfaceConfig.isEmpty){
			val s: String? = interfaceConfig.getString("stimulusType", "text")
			if (s != null) stimulusType = s
			val sc = interfaceConfig.getString("stimulusColor", "blueOnBlack")
			if (sc != null) stimulusColor = sc
		}

		// Any other colour string leaves stimulusLCA at 0 and the text colour unchanged.
		when (stimulusColor){
			"blueOnBlack" -> {
				stimulusLCA = LCA_BLUE
				view.findViewById<ScalingTextView>(R.id.stv_stimulus)?.setTextColor(0)
			}
			"blackOnWhite" -> {
				stimulusLCA = 0f
				view.findViewById<ScalingTextView>(R.id.stv_stimulus)?.setTextColor(2)
			}
		}
		if(stimulusType == "text")
			view.findViewById<ScalingTextView>(R.id.stv_stimulus)?.text = currentQuote

		view.findViewById<ScalingTextView>(R.id.stv_stimulus)?.setVisualAcuity(currentVisualAcuity)

		view.findViewById<DistanceMarker>(R.id.dm_current)?.init(ARMS_LENGTH, displayHeight)
		view.findViewById<DistanceMarker>(R.id.dm_current)?.show()
		view.findViewById<Button>(R.id.bt_confirm)?.setOnClickListener {
			// Clicks during the move-closer step do nothing, and the button is also disabled
			// there.
			if(currentStep == STEP_MOVE_AWAY){
				(lifecycleActivity as? ReadingGlassesActivity)?.run {
					// For example, a mean of 250 gives 1000/250 = 4, and (2.5 − 4) × 1.6667 =
					// −2.5, so blueOnBlack yields −2.5 + 0.7 = −1.8. A mean of 400 yields just the
					// LCA offset.
					val calculatedSphere = stimulusLCA + (2.5f - 1000f / currentMeanDistance) * 1.66666666f
					Utils.Log("Distance: $currentMeanDistance, reading sphere: $calculatedSphere")
					verifyMeasurementAndProceed(calculatedSphere, currentMeanDistance, currentVisualAcuity)
				}
			}
		}

		(lifecycleActivity as? ReadingGlassesActivity)?.run {
			// Registers the distance callback; without it, the mean, marker and step never update.
			setShareDistanceInterface(shareDistanceInterface)
			engageHighFPS()
		}
		timestampWhenStarted = System.currentTimeMillis()
		changeStep(STEP_MOVE_CLOSER)
	}

	private fun changeStep(step: Int) {
		when(step){
			STEP_MOVE_CLOSER -> {
				view?.findViewById<Button>(R.id.bt_confirm)?.isEnabled = false
				showMoveCloser()
				view?.findViewById<TextView>(R.id.tv_heading)?.hide()
				view?.findViewById<TextView>(R.id.tv_explanation)?.hide()
				view?.findViewById<Button>(R.id.bt_confirm)?.alpha = 0.5f
				view?.findViewById<ImageView>(R.id.iv_animation)?.apply {
					setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.anim_illustration_move_closer))
					val d = this.drawable
					animateDrawable(d)
				}
			}
			STEP_MOVE_AWAY -> {
				view?.findViewById<Button>(R.id.bt_confirm)?.isEnabled = true
				view?.findViewById<Button>(R.id.bt_confirm)?.fadeIn()
				hideMoveCloser()
				view?.findViewById<TextView>(R.id.tv_heading)?.fadeIn()
			}
		}
		// Recorded after the view changes, so currentStep still holds the previous step while they
		// run.
		currentStep = step
	}

	private fun showMoveCloser(){
		val v = view?.findViewById<LinearLayout>(R.id.ll_instructions)
		// The alpha check skips the fade when the instructions are already fully visible, which
		// stops a repeated fade from 0 on each call.
		if(v != null && !fadeInProgress && v.alpha != 1f){
			moveAwayFader = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)).apply {
				addListener(fadeListener)
				duration = 500
				start()
			}
		}
	}

	private fun hideMoveCloser(){
		val v = view?.findViewById<LinearLayout>(R.id.ll_instructions)
		if(v != null && !fadeInProgress && v.alpha != 0f){
			moveAwayFader = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)).apply {
				addListener(fadeListener)
				duration = 500
				start()
			}
		}
	}

	private fun animateDrawable(d: Drawable){
		(d as AnimationDrawable).apply {
			setEnterFadeDuration(500)
			setExitFadeDuration(500)
			start()
		}
	}

	private val shareDistanceInterface = object : ReadingGlassesActivity.ShareDistanceInterface {
		override fun onFaceDetected(distance: Float) {
			currentMeanDistance = meanDistance.pushAndGet(distance)
			view?.findViewById<DistanceMarker>(R.id.dm_current)?.move(currentMeanDistance)
			view?.findViewById<ScalingTextView>(R.id.stv_stimulus)?.setTextSizeFromFaceDistance(currentMeanDistance, true)
			// The step only moves from move-closer to move-away; no code shown here returns it, so
			// later readings only update the marker and text size.
			if (currentStep == STEP_MOVE_CLOSER &&
				currentMeanDistance < MOVE_CLOSER_DISTANCE &&
					Localization.secondsSince(timestampWhenStarted) > 3
			)
				changeStep(STEP_MOVE_AWAY)
		}
	}

	fun isConnected() {}

	fun isDisconnected() {}

	companion object{
		const val ARG_TAG = "fragmentReadingMeasurement"

		/**
		 * Serves both as the starting mean and as the move-closer trigger, in the same units the
		 * activity reports distances.
		 */
		private const val MOVE_CLOSER_DISTANCE = 300
		private const val ARMS_LENGTH = 700f
		private const val LCA_BLUE = 0.7f
		private const val STEP_MOVE_CLOSER = 0
		private const val STEP_MOVE_AWAY = 1
		fun newInstance(): FragmentReadingMeasurement {
			return FragmentReadingMeasurement()
		}
	}
}
