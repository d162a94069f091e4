// Part of the stand-in for MPAndroidChart written for this app (org.drasalix.myopia): the View
// base of the stand-in LineChart, ScatterChart and PieChart, with the members their callers use
// in common (data, noDataText, description, legend, touch switch, clear). Written from the app's
// calls; not the library's source.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A View that keeps the data it is given and draws it in onDraw. Without data (or with no
 * entries) it draws the no-data text in the middle.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private String noDataText = "No chart data available.";
    private Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true;

    /** Shared by subclasses for all text. */
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the data and schedules a redraw. */
    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops the data; the chart shows the no-data text again. */
    public void clear() {
        this.data = null;
        invalidate();
    }

    /** Drawn while there is no data; an empty text draws nothing. */
    public void setNoDataText(String text) {
        this.noDataText = text;
        invalidate();
    }

    public String getNoDataText() {
        return noDataText;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The stand-in has no touch gestures; with touch off the chart also stops taking taps. */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (!touchEnabled) return false;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setTextSize(dp(12f));
                textPaint.setColor(0xFF808080);
                textPaint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                canvas.drawText(noDataText, getWidth() / 2f,
                        getHeight() / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
            }
            return;
        }
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        List<LegendItem> items = legendItems();
        if (legend.isEnabled() && !items.isEmpty()) {
            area.bottom -= drawLegend(canvas, area, items);
        }
        if (area.width() <= 0 || area.height() <= 0) return;
        drawChart(canvas, area);
    }

    /** Draws the data into area (the view minus padding and legend). */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** One legend key: a color and a label. */
    protected static final class LegendItem {
        final int color;
        final String label;

        LegendItem(int color, String label) {
            this.color = color;
            this.label = label;
        }
    }

    /** By default, one key per data set that has a label. */
    protected List<LegendItem> legendItems() {
        List<LegendItem> items = new ArrayList<>();
        if (data == null) return items;
        for (DataSet<? extends Entry> s : data.getDataSets()) {
            String label = s.getLabel();
            if (label != null && !label.isEmpty()) items.add(new LegendItem(s.getColor(), label));
        }
        return items;
    }

    /** Draws the legend row at the bottom of area and returns the height it takes. */
    private float drawLegend(Canvas canvas, RectF area, List<LegendItem> items) {
        textPaint.setTextSize(dp(legend.getTextSize()));
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float rowHeight = textHeight + dp(8f);
        float centerY = area.bottom - rowHeight / 2f;
        float key = dp(8f);
        float x = area.left + dp(4f);
        Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (LegendItem item : items) {
            keyPaint.setColor(item.color);
            canvas.drawRect(x, centerY - key / 2f, x + key, centerY + key / 2f, keyPaint);
            x += key + dp(4f);
            canvas.drawText(item.label, x, centerY - (fm.ascent + fm.descent) / 2f, textPaint);
            x += textPaint.measureText(item.label) + dp(12f);
        }
        return rowHeight;
    }

    /** dp to pixels for this view's display. */
    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    static boolean isFinite(float v) {
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }
}
