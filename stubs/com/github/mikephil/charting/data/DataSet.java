// Stand-in for MPAndroidChart's data set base, written for this app (org.drasalix.myopia): the
// members its callers use on LineDataSet/ScatterDataSet/PieDataSet (colors, value drawing and
// formatting) plus the read accessors the stand-in charts use when drawing. Not the library's source.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A labelled list of entries with the style they are drawn in. */
public abstract class DataSet<T extends Entry> {

    /** Used until a color is set. */
    static final int DEFAULT_COLOR = 0xFF8CEAFF;

    private final List<T> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private float valueTextSize = 9f;
    private int valueTextColor = 0xFF000000;
    private ValueFormatter valueFormatter;

    protected DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<T>() : new ArrayList<T>(entries);
        this.label = label;
        this.colors.add(DEFAULT_COLOR);
    }

    public List<T> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getLabel() {
        return label;
    }

    /** Replaces all colors with this one. */
    public void setColor(int color) {
        List<Integer> one = new ArrayList<>();
        one.add(color);
        this.colors = one;
    }

    /** The first color. */
    public int getColor() {
        return colors.isEmpty() ? DEFAULT_COLOR : colors.get(0);
    }

    /** The color for the entry at index, cycling through the colors. */
    public int getColor(int index) {
        if (colors.isEmpty()) return DEFAULT_COLOR;
        Integer c = colors.get(Math.abs(index) % colors.size());
        return c == null ? DEFAULT_COLOR : c;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors == null ? new ArrayList<Integer>() : new ArrayList<Integer>(colors);
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** Never null: without one set, a plain number formatter. */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) valueFormatter = new ValueFormatter();
        return valueFormatter;
    }

    // Ranges over the finite values only (a log10 of zero gives -Infinity, which is not drawn).

    public float getXMin() {
        float m = Float.NaN;
        for (T e : entries) if (isFinite(e.getX()) && (Float.isNaN(m) || e.getX() < m)) m = e.getX();
        return m;
    }

    public float getXMax() {
        float m = Float.NaN;
        for (T e : entries) if (isFinite(e.getX()) && (Float.isNaN(m) || e.getX() > m)) m = e.getX();
        return m;
    }

    public float getYMin() {
        float m = Float.NaN;
        for (T e : entries) if (isFinite(e.getY()) && (Float.isNaN(m) || e.getY() < m)) m = e.getY();
        return m;
    }

    public float getYMax() {
        float m = Float.NaN;
        for (T e : entries) if (isFinite(e.getY()) && (Float.isNaN(m) || e.getY() > m)) m = e.getY();
        return m;
    }

    static boolean isFinite(float v) {
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(label=" + label + ", entries=" + entries + ")";
    }
}
