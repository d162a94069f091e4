// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieDataSet, written for this app
// (org.drasalix.myopia): only the members its callers use (constructor, colors, setDrawValues,
// all in the DataSet base). Not the library's source.
package com.github.mikephil.charting.data;

import java.util.List;

/** The slices of one pie; slice i is drawn in color i (cycling). */
public class PieDataSet extends DataSet<PieEntry> {

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }
}
