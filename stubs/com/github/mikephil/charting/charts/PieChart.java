// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart, written for this app
// (org.drasalix.myopia): a View that keeps its PieData and draws the slices (clockwise from the
// top, sized by value) as a pie or a ring around a colored hole. Only the members the app's
// callers use. Not the library's source.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {

    private float holeRadiusPercent = 50f;
    private int holeColor = 0xFFFFFFFF;
    private boolean drawEntryLabels = true;
    private boolean drawRoundedSlices = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHoleColor(int color) {
        this.holeColor = color;
        invalidate();
    }

    /** The hole's radius in percent of the pie's radius; 0 draws a full pie. */
    public void setHoleRadius(float percent) {
        this.holeRadiusPercent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    public float getHoleRadius() {
        return holeRadiusPercent;
    }

    /** Draws each entry's label on its slice. */
    public void setDrawEntryLabels(boolean enabled) {
        this.drawEntryLabels = enabled;
        invalidate();
    }

    /** With a hole, draws the slices as a ring with rounded ends. */
    public void setDrawRoundedSlices(boolean enabled) {
        this.drawRoundedSlices = enabled;
        invalidate();
    }

    @Override
    protected List<LegendItem> legendItems() {
        List<LegendItem> items = new ArrayList<>();
        PieDataSet set = getData() == null ? null : getData().getDataSet();
        if (set == null) return items;
        List<PieEntry> entries = set.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            String label = entries.get(i).getLabel();
            if (label != null && !label.isEmpty()) items.add(new LegendItem(set.getColor(i), label));
        }
        return items;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = getData().getDataSet();
        if (set == null) return;
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        for (PieEntry e : entries) if (isFinite(e.getValue()) && e.getValue() > 0f) total += e.getValue();
        if (total <= 0f) return;

        float cx = area.centerX();
        float cy = area.centerY();
        float radius = Math.min(area.width(), area.height()) / 2f - dp(4f);
        if (radius <= 0f) return;
        float hole = radius * holeRadiusPercent / 100f;
        RectF outer = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        float[] starts = new float[entries.size()];
        float[] sweeps = new float[entries.size()];
        float angle = 270f; // the top; slices follow clockwise in list order
        for (int i = 0; i < entries.size(); i++) {
            float v = entries.get(i).getValue();
            starts[i] = angle;
            sweeps[i] = (isFinite(v) && v > 0f) ? v / total * 360f : 0f;
            angle += sweeps[i];
        }

        if (hole > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, hole, paint);
        }
        if (drawRoundedSlices && hole > 0f) {
            float ringWidth = radius - hole;
            float mid = hole + ringWidth / 2f;
            RectF ring = new RectF(cx - mid, cy - mid, cx + mid, cy + mid);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < entries.size(); i++) {
                if (sweeps[i] <= 0f) continue;
                paint.setColor(set.getColor(i));
                canvas.drawArc(ring, starts[i], sweeps[i], false, paint);
            }
            paint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < entries.size(); i++) {
                if (sweeps[i] <= 0f) continue;
                paint.setColor(set.getColor(i));
                canvas.drawArc(outer, starts[i], sweeps[i], true, paint);
            }
            if (hole > 0f) {
                paint.setColor(holeColor);
                canvas.drawCircle(cx, cy, hole, paint);
            }
        }

        boolean values = set.isDrawValuesEnabled();
        if (!drawEntryLabels && !values) return;
        float labelRadius = hole > 0f ? (hole + radius) / 2f : radius * 0.65f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm;
        for (int i = 0; i < entries.size(); i++) {
            if (sweeps[i] <= 0f) continue;
            double mid = Math.toRadians(starts[i] + sweeps[i] / 2f);
            float x = cx + (float) Math.cos(mid) * labelRadius;
            float y = cy + (float) Math.sin(mid) * labelRadius;
            String label = entries.get(i).getLabel();
            boolean hasLabel = drawEntryLabels && label != null && !label.isEmpty();
            if (hasLabel) {
                textPaint.setTextSize(dp(10f));
                textPaint.setColor(0xFFFFFFFF);
                fm = textPaint.getFontMetrics();
                canvas.drawText(label, x, values ? y - fm.descent : y - (fm.ascent + fm.descent) / 2f, textPaint);
            }
            if (values) {
                textPaint.setTextSize(dp(set.getValueTextSize()));
                textPaint.setColor(set.getValueTextColor());
                fm = textPaint.getFontMetrics();
                String text = set.getValueFormatter().getFormattedValue(entries.get(i).getValue());
                if (text != null) {
                    canvas.drawText(text, x, hasLabel ? y - fm.ascent : y - (fm.ascent + fm.descent) / 2f, textPaint);
                }
            }
        }
    }
}
