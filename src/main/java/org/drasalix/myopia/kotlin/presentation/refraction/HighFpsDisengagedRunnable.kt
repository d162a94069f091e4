/*
 * When the service leaves high-FPS mode, clears the activity's flag and restores screen brightness
 * on the UI thread.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.utils.Utils

internal class HighFpsDisengagedRunnable(private val listener: ServiceConnectionListener): Runnable {
    override fun run() {
        Utils.Log("onHighFPSDisengaged()")
        listener.activity.isHighFPSModeEngaged = false
        Utils.restoreScreenBrightness(listener.activity)
    }
}
