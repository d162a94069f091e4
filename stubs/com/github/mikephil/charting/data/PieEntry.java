// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieEntry, written for this app
// (org.drasalix.myopia): only the members its callers use (constructor, getValue) plus getLabel,
// which the stand-in PieChart draws. Not the library's source.
package com.github.mikephil.charting.data;

/** One pie slice: its size (held as the entry's y) and an optional label. */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "PieEntry(value=" + getValue() + ", label=" + label + ")";
    }
}
