// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet, written for this
// app (org.drasalix.myopia): only the members its callers use, plus getters the stand-in
// LineChart reads when drawing. Not the library's source.
package com.github.mikephil.charting.data;

import java.util.List;

/** A line through entries, optionally filled below, with circles and dashes. */
public class LineDataSet extends AxisDataSet<Entry> {

    public enum Mode {
        LINEAR,
        CUBIC_BEZIER
    }

    private Mode mode = Mode.LINEAR;
    private int circleColor = DEFAULT_COLOR;
    private float circleRadius = 4f;
    private boolean drawCircles = true;
    private int fillColor = DEFAULT_COLOR;
    private int fillAlpha = 85;
    private boolean drawFilled = false;
    private float[] dashIntervals = null;
    private float dashPhase = 0f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.LINEAR : mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    /** In dp. */
    public void setCircleRadius(float radius) {
        this.circleRadius = radius;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    /** 0..255. */
    public void setFillAlpha(int alpha) {
        this.fillAlpha = Math.max(0, Math.min(255, alpha));
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setDrawFilled(boolean enabled) {
        this.drawFilled = enabled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    /**
     * Draws the line dashed: lineLength on, spaceLength off (dp), starting at phase. A zero
     * lineLength leaves no visible line.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        this.dashIntervals = new float[]{Math.max(0f, lineLength), Math.max(0f, spaceLength)};
        this.dashPhase = phase;
    }

    /** The dash intervals in dp (on, off), or null for a solid line. */
    public float[] getDashIntervals() {
        return dashIntervals == null ? null : dashIntervals.clone();
    }

    public float getDashPhase() {
        return dashPhase;
    }
}
