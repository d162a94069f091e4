// Part of the stand-in for MPAndroidChart written for this app (org.drasalix.myopia): the base of
// the stand-in LineDataSet and ScatterDataSet, holding the members their callers use in common
// (axis dependency, highlight indicator switches). Not the library's source.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/** A data set plotted against the x axis and one of the two y axes. */
public abstract class AxisDataSet<T extends Entry> extends DataSet<T> {

    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private boolean drawHorizontalHighlightIndicator = true;
    private boolean drawVerticalHighlightIndicator = true;

    protected AxisDataSet(List<T> entries, String label) {
        super(entries, label);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency == null ? YAxis.AxisDependency.LEFT : dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /** The stand-in charts have no touch highlighting; the switch is kept with the data set. */
    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        this.drawHorizontalHighlightIndicator = enabled;
    }

    public boolean isHorizontalHighlightIndicatorEnabled() {
        return drawHorizontalHighlightIndicator;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        this.drawVerticalHighlightIndicator = enabled;
    }

    public boolean isVerticalHighlightIndicatorEnabled() {
        return drawVerticalHighlightIndicator;
    }
}
