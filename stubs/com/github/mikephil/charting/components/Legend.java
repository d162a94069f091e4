// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend, written for this
// app (org.drasalix.myopia): the callers only switch it off (isEnabled). While enabled, the
// stand-in charts draw a row of color keys with the data set (or pie slice) labels. Not the
// library's source.
package com.github.mikephil.charting.components;

/** A chart's legend row. */
public class Legend extends ComponentBase {
}
