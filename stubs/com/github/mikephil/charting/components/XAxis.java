// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis, written for this
// app (org.drasalix.myopia): only the members its callers use, plus getters the stand-in charts
// read when drawing. Not the library's source.
package com.github.mikephil.charting.components;

/** The horizontal axis. Labels go above the chart (TOP, the default) or below it (BOTTOM). */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        this.position = position == null ? XAxisPosition.TOP : position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Keeps the first and last labels inside the view instead of centring them on their value. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        this.avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
