// Part of the stand-in for MPAndroidChart written for this app (org.drasalix.myopia): the base of
// the stand-in LineData, ScatterData and PieData (addDataSet is what the callers use; the read
// accessors serve the stand-in charts). Not the library's source.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The data sets one chart shows. */
public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private final List<T> dataSets = new ArrayList<>();

    protected ChartData() {
    }

    public void addDataSet(T dataSet) {
        if (dataSet != null) dataSets.add(dataSet);
    }

    public List<T> getDataSets() {
        return Collections.unmodifiableList(dataSets);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** All entries of all data sets. */
    public int getEntryCount() {
        int n = 0;
        for (T s : dataSets) n += s.getEntryCount();
        return n;
    }
}
