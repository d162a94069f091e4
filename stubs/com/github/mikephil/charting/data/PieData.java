// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieData, written for this app
// (org.drasalix.myopia): only the members its callers use (constructor from one PieDataSet).
// Not the library's source.
package com.github.mikephil.charting.data;

/** The single PieDataSet of one PieChart. */
public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super();
        addDataSet(dataSet);
    }

    /** The pie's data set, or null if none was given. */
    public PieDataSet getDataSet() {
        return getDataSets().isEmpty() ? null : getDataSets().get(0);
    }
}
