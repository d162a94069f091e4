// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.ScatterDataSet, written for this
// app (org.drasalix.myopia): only the members its callers use, plus getters the stand-in
// ScatterChart reads when drawing. Not the library's source.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

/** Entries drawn as separate shapes. */
public class ScatterDataSet extends AxisDataSet<Entry> {

    private ScatterChart.ScatterShape scatterShape = ScatterChart.ScatterShape.CIRCLE;
    private float scatterShapeSize = 15f;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        this.scatterShape = shape == null ? ScatterChart.ScatterShape.CIRCLE : shape;
    }

    public ScatterChart.ScatterShape getScatterShape() {
        return scatterShape;
    }

    /** Diameter in dp. */
    public void setScatterShapeSize(float size) {
        this.scatterShapeSize = size;
    }

    public float getScatterShapeSize() {
        return scatterShapeSize;
    }
}
