/*
 * Draws a calibration overlay whose translucent circle grows as the detected face gets smaller,
 * and relays confirm or skip choices to a listener. The host calls onCameraOpen, then onViewShown,
 * then onFaceDetected for each detection, and the 5-second check in between reads the face width
 * that detection writes. The first detection reveals the message and enables the confirm button,
 * and each later one recomputes the circle scale and redraws. If no face has arrived within 5
 * seconds of onViewShown, the skip callback fires.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.drasalix.myopia.R;
import org.drasalix.myopia.java.utils.Localization;

public class CalibrationView extends LinearLayout {
	/**
	 * Scale factor for the filled circle relative to the ring radius; 0 means no detection yet,
	 * and onDraw skips the circle then.
	 */
	private float circleRadius = 0f;

	private RectF canvasRect;
	private SizeF previewSize;
	/**
	 * -1 means no face reported yet; onFaceDetected clamps to at least 1, so it never returns to
	 * -1.
	 */
	private float faceWidth = -1f;
	private float calibrationDistance = 0f;
	private final String strFormat;
	private final String strHeading;
	private final String strText;
	private final Paint bgPaint;
	private final Paint topBarPaint;
	private final Paint hollowPaint;
	private final Paint strokePaint;
	private final Paint circlePaint;
	private final TextView tvHeading;
	private final TextView tvText;
	private final Button btConfirm;
	private final Handler delayHandler;
	/**
	 * Aborts via the skip callback only if no detection has arrived by the time this runs.
	 */
	private final Runnable isDetectorOperationalRunnable = () -> {
		if (!faceDetectorIsWorking()) {
			abortAndGoHome();
		}
	};

	View view;

	private CalibrationViewInterface calibrationInterface = null;

	public CalibrationView(Context context) {
		this(context, null);
	}

	public CalibrationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; this enables the custom overlay drawing.
		this.setWillNotDraw(false);
		// Software layer so the CLEAR-mode hollow circle erases the layer's pixels to transparent
		// instead of painting a colour.
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);

		view = inflate(context, R.layout.layout_calibration_view, this);

		delayHandler = new Handler(Looper.getMainLooper());
		strFormat = context.getString(R.string.format_distance_cm);
		strHeading = context.getString(R.string.please_hold_at);
		strText = context.getString(R.string.calibration_screen_message);

		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(ContextCompat.getColor(context, R.color.background));

		topBarPaint = new Paint();
		topBarPaint.setStyle(Paint.Style.FILL);
		topBarPaint.setColor(ContextCompat.getColor(context, R.color.primaryDark));

		hollowPaint = new Paint();
		hollowPaint.setStyle(Paint.Style.FILL);
		hollowPaint.setColor(ContextCompat.getColor(context, R.color.background));
		hollowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()));
		strokePaint.setColor(ContextCompat.getColor(context, R.color.primary));

		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(ContextCompat.getColor(context, R.color.primaryTransparent));

		tvHeading = view.findViewById(R.id.tv_heading);
		tvText = view.findViewById(R.id.tv_text);
		tvText.setVisibility(View.INVISIBLE);
		btConfirm = view.findViewById(R.id.bt_confirm);
		btConfirm.setEnabled(false);
		btConfirm.setOnClickListener(view -> {
			CalibrationViewInterface calibrationInterface = this.calibrationInterface;
			if (calibrationInterface != null) {
				calibrationInterface.onCalibrationConfirmButtonPressed();
			}
		});
	}

	public void onFaceDetected(float width) {
		// The floor of 1 keeps the later division away from zero or negative widths.
		faceWidth = Math.max(1, width);
		if (faceDetectorIsWorking() && tvText.getVisibility() == View.INVISIBLE) {
			String distanceText = String.format(Localization.gcl(), strFormat, (int) (calibrationDistance / 10));
			// UI changes are posted to the view's thread so this method can be called from a
			// detector thread.
			view.post(() -> {
				tvHeading.setText(String.format(Localization.gcl(), strHeading, distanceText));
				tvText.setText(String.format(Localization.gcl(), strText, distanceText));
				tvText.setVisibility(View.VISIBLE);
				btConfirm.setEnabled(true);
			});
		}
		if (canvasRect != null) {
			SizeF previewSize = this.previewSize;
			if (previewSize != null) {
				// Smaller faces give larger circles, e.g. preview width 480 and face width 120
				// give 1.2 * sqrt(4) = 2.4.
				circleRadius = (float) (1.2f * Math.sqrt(previewSize.getWidth() / faceWidth));
				postInvalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Fills the whole canvas, then the background rect covers the view's full bounds.
		canvas.drawPaint(topBarPaint);
		canvas.drawRect(canvasRect, bgPaint);

		if (circleRadius != 0f) {
			// Ring radius is a quarter of the view width; at width 1080 that is 270, so a factor
			// of 2.4 gives 648.
			canvas.drawCircle(this.getWidth() / 2f, this.getHeight() / 2f, this.getWidth() * .5f / 2f * circleRadius, circlePaint);
		}
		// Punches a transparent hole the ring's size, then the stroke outlines it.
		canvas.drawCircle(this.getWidth() / 2f, this.getHeight() / 2f, this.getWidth() * .5f / 2f, hollowPaint);
		canvas.drawCircle(this.getWidth() / 2f, this.getHeight() / 2f, this.getWidth() * .5f / 2f, strokePaint);
	}

	public void onCameraOpen(Size previewSizeInput, float calibrationDistance) {
		// Stores the short side as width, so 1920x1080 becomes 1080x1920 in either camera
		// orientation.
		previewSize = new SizeF(Math.min(previewSizeInput.getWidth(), previewSizeInput.getHeight()), Math.max(previewSizeInput.getWidth(), previewSizeInput.getHeight()));
		this.calibrationDistance = calibrationDistance;
	}

	public void onViewShown() {
		// Starts the 5-second check that no detection has arrived.
		delayHandler.postDelayed(isDetectorOperationalRunnable, 5000L);
	}

	private boolean faceDetectorIsWorking() {
		return faceWidth != -1f;
	}

	public void abortAndGoHome() {
		CalibrationViewInterface calibrationInterface = this.calibrationInterface;
		if (calibrationInterface != null) {
			calibrationInterface.onCalibrationSkipButtonPressed();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		// Covers the full view and is replaced on every resize.
		canvasRect = new RectF(0, 0, w, h);
		super.onSizeChanged(w, h, oldW, oldH);
	}

	public void setCalibrationViewInterface(CalibrationViewInterface calibrationViewInterface) {
		this.calibrationInterface = calibrationViewInterface;
	}

	public interface CalibrationViewInterface {
		void onCalibrationConfirmButtonPressed();

		void onCalibrationSkipButtonPressed();
	}
}
