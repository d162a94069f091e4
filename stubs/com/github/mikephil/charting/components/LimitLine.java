// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.LimitLine, written for
// this app (org.drasalix.myopia): only the members its callers use, plus getters the stand-in
// charts read when drawing. Not the library's source.
package com.github.mikephil.charting.components;

/** A horizontal line at a fixed value of a y axis, with a label. */
public class LimitLine extends ComponentBase {

    /** Where the label sits relative to the line. RIGHT_TOP is the default. */
    public enum LimitLabelPosition {
        LEFT_BOTTOM,
        RIGHT_TOP
    }

    private final float limit;
    private final String label;
    private float lineWidth = 2f;
    private int lineColor = 0xFFED5B5B;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        this.labelPosition = position == null ? LimitLabelPosition.RIGHT_TOP : position;
    }

    public LimitLabelPosition getLabelPosition() {
        return labelPosition;
    }
}
