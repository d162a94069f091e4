// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.ScatterData, written for this app
// (org.drasalix.myopia): only the members its callers use (no-argument constructor, addDataSet).
// Not the library's source.
package com.github.mikephil.charting.data;

/** The ScatterDataSets of one ScatterChart. */
public class ScatterData extends ChartData<ScatterDataSet> {

    public ScatterData() {
        super();
    }
}
