// Part of the stand-in for MPAndroidChart written for this app (org.drasalix.myopia): the base of
// the stand-in axes, limit lines, description and legend, holding the members their callers use
// in common (isEnabled, textColor, textSize). Not the library's source.
package com.github.mikephil.charting.components;

/** A chart part that can be switched off and has a text style. */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** In dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
