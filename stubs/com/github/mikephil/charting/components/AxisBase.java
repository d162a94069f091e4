// Part of the stand-in for MPAndroidChart written for this app (org.drasalix.myopia): the base of
// the stand-in XAxis and YAxis with the members their callers use (range, granularity, grid/axis
// line/label switches, label count, value formatter, limit lines) plus what the stand-in charts
// need to lay out labels. Not the library's source.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An axis: its value range and how its labels and lines are drawn. */
public abstract class AxisBase extends ComponentBase {

    private float axisMinimum = 0f;
    private float axisMaximum = 1f;
    private boolean customMinimum = false;
    private boolean customMaximum = false;
    private float granularity = 0f;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private ValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new ArrayList<>();

    /** Fixes the lower end of the axis; otherwise it follows the data. */
    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
        this.customMinimum = true;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** Fixes the upper end of the axis; otherwise it follows the data. */
    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
        this.customMaximum = true;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /**
     * Sets the range from the data where no fixed end was set. NaN data bounds (no finite data)
     * fall back to 0..1 around any fixed end; an empty range is widened by one either side.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = customMinimum ? axisMinimum : dataMin;
        float max = customMaximum ? axisMaximum : dataMax;
        if (Float.isNaN(min) && Float.isNaN(max)) {
            min = 0f;
            max = 1f;
        } else if (Float.isNaN(min)) {
            min = max - 1f;
        } else if (Float.isNaN(max)) {
            max = min + 1f;
        }
        if (max <= min) {
            if (!customMaximum) max = min + 1f;
            else if (!customMinimum) min = max - 1f;
            else {
                float t = min;
                min = max;
                max = t;
                if (max == min) max = min + 1f;
            }
        }
        axisMinimum = min;
        axisMaximum = max;
    }

    /** Labels are never closer than this, in axis units; 0 means no limit. */
    public void setGranularity(float granularity) {
        this.granularity = Math.max(0f, granularity);
    }

    public float getGranularity() {
        return granularity;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /**
     * With force, exactly count labels spread evenly from the minimum to the maximum (3 on 10..60
     * gives 10, 35, 60); without, about count labels at round steps.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, Math.min(25, count));
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** Never null: without one set, a plain number formatter. */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) valueFormatter = new ValueFormatter();
        return valueFormatter;
    }

    public void addLimitLine(LimitLine line) {
        if (line != null) limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return Collections.unmodifiableList(limitLines);
    }

    /** The values at which labels (and grid lines) go, for the current range. */
    public float[] computeLabelValues() {
        float min = axisMinimum;
        float max = axisMaximum;
        float range = max - min;
        if (!(range > 0f) || Float.isInfinite(range)) {
            return new float[]{min};
        }
        if (forceLabels) {
            float[] values = new float[labelCount];
            float step = range / (labelCount - 1);
            for (int i = 0; i < labelCount; i++) values[i] = min + i * step;
            return values;
        }
        double rough = range / (double) labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double step;
        if (rough <= magnitude) step = magnitude;
        else if (rough <= 2 * magnitude) step = 2 * magnitude;
        else if (rough <= 5 * magnitude) step = 5 * magnitude;
        else step = 10 * magnitude;
        if (granularity > 0f && step < granularity) step = granularity;
        double first = Math.ceil(min / step) * step;
        List<Float> values = new ArrayList<>();
        for (double v = first; v <= max + step * 1e-4 && values.size() < 100; v += step) {
            values.add((float) v);
        }
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
}
