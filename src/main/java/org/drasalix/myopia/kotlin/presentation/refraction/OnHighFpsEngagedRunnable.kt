/*
 * Marks high-FPS mode as engaged on the UI thread and boosts screen brightness;
 * OnHighFpsDisengagedRunnable reverses both steps.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import android.app.Activity
import org.drasalix.myopia.java.utils.Utils

internal class OnHighFpsEngagedRunnable(private val listener: ServiceStateListener) :
    Runnable {
    override fun run() {
        Utils.Log("onHighFPSEngaged()")
        listener.activity.isHighFPSModeEngaged = true
        Utils.boostScreenBrightness(listener.activity as Activity)
    }
}
