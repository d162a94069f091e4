// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData, written for this app
// (org.drasalix.myopia): only the members its callers use (no-argument constructor, addDataSet).
// Not the library's source.
package com.github.mikephil.charting.data;

/** The LineDataSets of one LineChart. */
public class LineData extends ChartData<LineDataSet> {

    public LineData() {
        super();
    }
}
