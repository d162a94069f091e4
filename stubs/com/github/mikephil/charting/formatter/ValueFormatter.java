// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter, written for
// this app (org.drasalix.myopia): only the members its callers use. Not the library's source.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

/**
 * Turns a plotted number into the text drawn for it (axis labels, values above points).
 * Subclasses override {@link #getFormattedValue(float)}.
 */
public class ValueFormatter {

    public ValueFormatter() {
    }

    /** Whole numbers print without decimals, others with one decimal, e.g. 35 and 2.5. */
    public String getFormattedValue(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e9f) {
            return String.format(Locale.getDefault(), "%d", (long) value);
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }
}
