// Part of the stand-in for MPAndroidChart written for this app (org.drasalix.myopia): the base of
// the stand-in LineChart and ScatterChart, with the members their callers use in common (xAxis,
// axisLeft, axisRight, setDrawGridBackground). It lays out and draws the axes, grid, limit lines
// and labels. Written from the app's calls; not the library's source.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.AxisDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

/** A chart with an x axis and a left and a right y axis. */
public abstract class AxisChart<T extends ChartData<? extends AxisDataSet<? extends Entry>>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground = true;

    /** The plot area of the last draw, in pixels. */
    protected final RectF content = new RectF();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AxisChart(Context context) {
        super(context);
    }

    public AxisChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** A light grey fill behind the plot area (on by default). */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    /** Draws one data set kind into {@link #content}. */
    protected abstract void drawData(Canvas canvas);

    /** Data x to pixel x, for the last laid-out range. */
    protected float toPixelX(float x) {
        float min = xAxis.getAxisMinimum();
        float max = xAxis.getAxisMaximum();
        return content.left + (x - min) / (max - min) * content.width();
    }

    /** Data y to pixel y on the given axis, for the last laid-out range. */
    protected float toPixelY(float y, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        return content.bottom - (y - min) / (max - min) * content.height();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        calculateRanges();

        textPaint.setTextSize(dp(xAxis.getTextSize()));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float labelHeight = fm.descent - fm.ascent;
        float gap = dp(4f);

        float left = area.left + gap;
        float right = area.right - gap;
        float top = area.top + gap + labelHeight / 2f;
        float bottom = area.bottom - gap;
        if (labelsOutside(axisLeft)) left += widestLabel(axisLeft) + gap;
        if (labelsOutside(axisRight)) right -= widestLabel(axisRight) + gap;
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        if (xLabels && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            bottom -= labelHeight + gap;
        } else {
            bottom -= labelHeight / 2f;
            if (xLabels) top += labelHeight + gap;
        }
        content.set(left, top, right, bottom);
        if (content.width() <= 0 || content.height() <= 0) return;

        if (drawGridBackground) {
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, linePaint);
        }
        drawGridAndAxisLines(canvas);
        drawLimitLines(canvas, axisLeft);
        drawLimitLines(canvas, axisRight);
        drawData(canvas);
        drawYLabels(canvas, axisLeft);
        drawYLabels(canvas, axisRight);
        if (xLabels) drawXLabels(canvas);
    }

    /** Ranges from the finite data; a y axis with no data sets of its own follows the other. */
    private void calculateRanges() {
        float xMin = Float.NaN, xMax = Float.NaN;
        float lMin = Float.NaN, lMax = Float.NaN, rMin = Float.NaN, rMax = Float.NaN;
        for (AxisDataSet<? extends Entry> s : getData().getDataSets()) {
            xMin = min(xMin, s.getXMin());
            xMax = max(xMax, s.getXMax());
            if (s.getAxisDependency() == YAxis.AxisDependency.RIGHT) {
                rMin = min(rMin, s.getYMin());
                rMax = max(rMax, s.getYMax());
            } else {
                lMin = min(lMin, s.getYMin());
                lMax = max(lMax, s.getYMax());
            }
        }
        if (Float.isNaN(lMin) && Float.isNaN(lMax)) {
            lMin = rMin;
            lMax = rMax;
        }
        if (Float.isNaN(rMin) && Float.isNaN(rMax)) {
            rMin = lMin;
            rMax = lMax;
        }
        xAxis.calculate(xMin, xMax);
        axisLeft.calculate(lMin, lMax);
        axisRight.calculate(rMin, rMax);
    }

    private static float min(float a, float b) {
        if (Float.isNaN(a)) return b;
        if (Float.isNaN(b)) return a;
        return Math.min(a, b);
    }

    private static float max(float a, float b) {
        if (Float.isNaN(a)) return b;
        if (Float.isNaN(b)) return a;
        return Math.max(a, b);
    }

    private boolean labelsOutside(YAxis axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled()
                && axis.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
    }

    private float widestLabel(YAxis axis) {
        textPaint.setTextSize(dp(axis.getTextSize()));
        float widest = 0f;
        for (float v : axis.computeLabelValues()) {
            widest = Math.max(widest, textPaint.measureText(label(axis.getValueFormatter().getFormattedValue(v))));
        }
        return widest;
    }

    private static String label(String s) {
        return s == null ? "" : s;
    }

    private void drawGridAndAxisLines(Canvas canvas) {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(null);
        linePaint.setStrokeWidth(dp(1f));
        linePaint.setColor(0xFFE0E0E0);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : xAxis.computeLabelValues()) {
                float x = toPixelX(v);
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) continue;
            for (float v : axis.computeLabelValues()) {
                float y = toPixelY(v, axis.getAxisDependency());
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
        }
        linePaint.setColor(0xFF808080);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled()) return;
        for (LimitLine line : axis.getLimitLines()) {
            if (!line.isEnabled()) continue;
            float y = toPixelY(line.getLimit(), axis.getAxisDependency());
            if (y < content.top || y > content.bottom) continue;
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setPathEffect(null);
            linePaint.setStrokeWidth(dp(line.getLineWidth()));
            linePaint.setColor(line.getLineColor());
            canvas.drawLine(content.left, y, content.right, y, linePaint);
            String text = line.getLabel();
            if (text == null || text.isEmpty()) continue;
            textPaint.setTextSize(dp(line.getTextSize()));
            textPaint.setColor(line.getTextColor());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float offset = dp(line.getLineWidth()) / 2f + dp(2f);
            if (line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, content.left + dp(4f), y + offset - fm.ascent, textPaint);
            } else {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(text, content.right - dp(4f), y - offset - fm.descent, textPaint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return;
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        boolean inside = axis.getPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        boolean leftSide = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float x;
        if (leftSide) {
            x = inside ? content.left + dp(4f) : content.left - dp(4f);
            textPaint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
        } else {
            x = inside ? content.right - dp(4f) : content.right + dp(4f);
            textPaint.setTextAlign(inside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
        for (float v : axis.computeLabelValues()) {
            float y = toPixelY(v, axis.getAxisDependency());
            // Outside labels are centred on their value; inside ones sit just above it.
            float baseline = inside ? y - dp(2f) - fm.descent : y - (fm.ascent + fm.descent) / 2f;
            baseline = Math.max(-fm.ascent, Math.min(getHeight() - fm.descent, baseline));
            canvas.drawText(label(axis.getValueFormatter().getFormattedValue(v)), x, baseline, textPaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? content.bottom + dp(4f) - fm.ascent
                : content.top - dp(4f) - fm.descent;
        float[] values = xAxis.computeLabelValues();
        for (int i = 0; i < values.length; i++) {
            String text = label(xAxis.getValueFormatter().getFormattedValue(values[i]));
            float w = textPaint.measureText(text);
            float x = toPixelX(values[i]) - w / 2f;
            if (xAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == values.length - 1)) {
                x = Math.max(0f, Math.min(getWidth() - w, x));
            }
            canvas.drawText(text, x, baseline, textPaint);
        }
    }
}
