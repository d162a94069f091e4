// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis, written for this
// app (org.drasalix.myopia): only the members its callers use, plus the side and getters the
// stand-in charts read when drawing. Not the library's source.
package com.github.mikephil.charting.components;

/** A vertical axis on the left or right side of the chart. */
public class YAxis extends AxisBase {

    /** Which y axis a data set is plotted against. */
    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    /** Labels outside the plot area (the default) or inside it. */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART,
        INSIDE_CHART
    }

    private final AxisDependency side;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxis(AxisDependency side) {
        this.side = side == null ? AxisDependency.LEFT : side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position == null ? YAxisLabelPosition.OUTSIDE_CHART : position;
    }

    public YAxisLabelPosition getPosition() {
        return position;
    }
}
