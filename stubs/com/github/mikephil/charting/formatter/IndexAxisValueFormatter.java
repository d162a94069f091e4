// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.IndexAxisValueFormatter,
// written for this app (org.drasalix.myopia): only the members its callers use (the no-argument
// constructor and getFormattedValue, which the app's subclasses override). Not the library's source.
package com.github.mikephil.charting.formatter;

/**
 * A formatter that labels an axis position by index into a list of labels. The app only uses
 * the no-argument constructor and overrides {@link #getFormattedValue(float)}, so the label list
 * is empty and an index without a label prints as an empty string.
 */
public class IndexAxisValueFormatter extends ValueFormatter {

    private final String[] labels;

    public IndexAxisValueFormatter() {
        this.labels = new String[0];
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= labels.length || labels[index] == null) {
            return "";
        }
        return labels[index];
    }
}
