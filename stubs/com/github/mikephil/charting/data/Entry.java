// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry, written for this app
// (org.drasalix.myopia): only the members its callers use, plus the getters the stand-in charts
// read when drawing. Not the library's source.
package com.github.mikephil.charting.data;

/** One plotted point: x and y in data units. */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry(x=" + x + ", y=" + y + ")";
    }
}
