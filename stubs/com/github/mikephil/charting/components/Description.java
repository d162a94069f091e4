// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description, written for
// this app (org.drasalix.myopia): the callers only switch it off (isEnabled) or set it to null.
// It has no text, so the stand-in charts draw nothing for it. Not the library's source.
package com.github.mikephil.charting.components;

/** A chart's description; only its enabled switch is used. */
public class Description extends ComponentBase {
}
