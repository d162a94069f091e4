package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

import org.drasalix.myopia.R;

/** Custom pie chart view:
 * This component displays 4 slices in 4 different colors
 * (from the Android resource colors). When slice values are set,
 * the pie chart adjusts its visual slice sizes as percentages.
 */
public class PieChartView extends View {
    // Slice percentages (first slice at first array position...)
    private final float[] slicePercentages = new float[4];

    // Slice colors (first color at first array position...)
    private final int[] sliceColors;
    private final int colorLightGray;
    private final int colorGray;

    // Define absolute sizes of the pie chart and other
    // painting details
    private RectF canvasRect = null;
    private final Paint slicePaint = new Paint();

    // State details
    private boolean sliceValuesSet = false;


    public PieChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        slicePaint.setStyle(Paint.Style.FILL);
        colorGray = context.getColor(R.color.gray);
        colorLightGray = context.getColor(R.color.lightGray);
        sliceColors = new int[] {
            context.getColor(R.color.few),
            context.getColor(R.color.pack),
            context.getColor(R.color.horde),
            context.getColor(R.color.primaryLightest),
        };
    }

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the current slice percentages from a list of four
     * values, one for each pie chart slice.
     * @param chartData Four entries; any other list resets the chart.
     */
    public void setSlicePercentages(List<PieEntry> chartData) {
        // Anything but exactly four entries shows the grey placeholder.
        if (chartData == null || chartData.size() != slicePercentages.length) {
            sliceValuesSet = false;
            invalidate();
            return;
        }
        float sum = 0f;
        for (int i=0; i<chartData.size(); i++) {
            // Raw entry values are stored first and only become fractions below.
            slicePercentages[i] = chartData.get(i).getValue();
            sum += slicePercentages[i];
        }
        // When the sum is not positive, sliceValuesSet is cleared and the grey placeholder is
        // redrawn.
        if (sum > 0f) {
            for (int i = 0; i < chartData.size(); i++) {
                // For example, 2, 1, 1 and 0 become 0.5, 0.25, 0.25 and 0.
                slicePercentages[i] /= sum;
            }
            sliceValuesSet = true;
            invalidate();
        } else {
            sliceValuesSet = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first onSizeChanged.
        if (canvasRect == null) {
            return;
        }
        if (sliceValuesSet) {
            // 270 degrees is the top of the circle, and slices follow clockwise in list order.
            float accAngle = 270f;
            for (int i=0; i<slicePercentages.length; i++) {
                float sweepAngle = slicePercentages[i] * 360f;
                slicePaint.setColor(sliceColors[i]);
                canvas.drawArc(canvasRect, accAngle, sweepAngle, true, slicePaint);
                accAngle += sweepAngle;
            }
        } else {// Draw a semi grey background when values are not set or something is wrong.
            // Draw two half circles (lighter grey and grey)
            slicePaint.setColor(colorLightGray);
            // Placeholder: the light grey half runs from the top clockwise, the grey half
            // completes the circle.
            canvas.drawArc(canvasRect, 270f, 180f, true, slicePaint);
            slicePaint.setColor(colorGray);
            canvas.drawArc(canvasRect, 270f+180f, 180f, true, slicePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The full view rectangle is used, so a non-square view draws an ellipse.
        canvasRect = new RectF(0, 0, w, h);
    }
}
